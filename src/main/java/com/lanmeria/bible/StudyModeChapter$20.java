/*
 * Dialog action that dismisses the dialog and then clears the chapter's current selection.
 */
package com.lanmeria.bible;

import android.app.Dialog;

class StudyModeChapter$20 implements DialogAction {
   final StudyModeChapter chapter;

   StudyModeChapter$20(StudyModeChapter chapter) {
      this.chapter = chapter;
   }

   @Override
   public void onDialogAction(Dialog dialog) {
      dialog.dismiss();
      this.chapter.resetSelection();
   }
}
