/*
 * Dialog action that dismisses its dialog, then posts a StudyModeChapter$6$1 to the chapter's
 * queue, so the InfoDialog opens on a later pass, after the dismissal.
 */
package com.lanmeria.bible;

import android.app.Dialog;

class StudyModeChapter$6 implements DialogAction {
    
    final StudyModeChapter chapter;
    final String title;
    final String message;
    
    final boolean split;
    
    StudyModeChapter$6 (StudyModeChapter chapter, String title, String message, boolean split) {
        this.chapter = chapter;
        this.title = title;
        this.message = message;
        this.split = split;
    }
    
    @Override
    public void onAction (final Dialog dialog) {
        dialog.dismiss();
        chapter.post(new StudyModeChapter$6$1(this));
    }
    
}
