/*
 * Cancel listener that sets the shared static versesToSpeak to null when the dialog is cancelled,
 * so no chosen verses carry over.
 */
package com.lanmeria.bible;

import android.content.DialogInterface;

class StudyModeChapter$26 implements DialogInterface.OnCancelListener {
  final StudyModeChapter chapter;
  
  StudyModeChapter$26(StudyModeChapter chapter) {
    this.chapter = chapter;
  }
  
  @Override
  public void onCancel(DialogInterface dialog) {
    StudyModeChapter.versesToSpeak = null;
  }
}
