/*
 * Click listener for the list in an ActionDialog: it opens the clicked Reference through the
 * chapter's referenceHandler, at the stored position, then dismisses the dialog.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.AdapterView;
import com.lanmeria.bible.model.Reference;

class StudyModeChapter$4 implements AdapterView.OnItemClickListener {
    
    final StudyModeChapter chapter;
    final int position;
    final ActionDialog dialog;
    
    StudyModeChapter$4 (StudyModeChapter chapter, int position, ActionDialog dialog) {
        this.chapter = chapter;
        this.position = position;
        this.dialog = dialog;
    }
    
    @Override
    public void onItemClick (AdapterView<?> adapterView, View view, int i, long l) {
        // Every adapter item must be a Reference, or this cast fails.
        Reference ref = (Reference)adapterView.getAdapter().getItem(i);
        // The item gets the chapter's current volume before it is opened.
        ref.volume = chapter.reference.volume;
        chapter.referenceHandler.openReference(ref, position, false);
        dialog.dismiss();
    }
    
}
