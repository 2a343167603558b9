/*
 * Click listener that dismisses the action dialog it was built with; it has no other effect on the
 * chapter.
 */
package com.lanmeria.bible;

import android.view.View;

class StudyModeChapter$2 implements View.OnClickListener {
  final StudyModeChapter chapter;
  final ActionDialog dialog;
  
  StudyModeChapter$2(StudyModeChapter chapter, ActionDialog dialog) {
    this.chapter = chapter;
    this.dialog = dialog;
  }
  
  @Override
  public void onClick(View view) {
    this.dialog.dismiss();
  }
}
