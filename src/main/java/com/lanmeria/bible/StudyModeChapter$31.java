/*
 * Dialog action that opens a new settings dialog on the chapter's context and does not dismiss the
 * dialog that triggered it.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import com.lanmeria.bible.settings.SettingsDialog;

class StudyModeChapter$31 implements DialogAction {
  final StudyModeChapter chapter;
  
  StudyModeChapter$31(StudyModeChapter chapter) {
    this.chapter = chapter;
  }
  
  @Override
  public void onDialogAction(Dialog dialog) {
    new SettingsDialog(this.chapter.getContext()).show();
  }
}
