/*
 * Dialog action that dismisses the dialog, clears the selection and logs a play event for the
 * selected verses.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import com.lanmeria.bible.model.AppHelper;

class StudyModeChapter$22 implements DialogAction {
  final StudyModeChapter chapter;
  final boolean split;
  
  StudyModeChapter$22(StudyModeChapter chapter, boolean split) {
    this.chapter = chapter;
    this.split = split;
  }
  
  @Override
  public void onDialogAction(Dialog dialog) {
    dialog.dismiss();
    this.chapter.resetSelection();
    // The label is volume, book name, page verse, then the first entry of versesToSpeak. In split
    // mode the volume comes from the volume_split setting. versesToSpeak must be non-empty, or
    // get(0) throws.
    AppHelper.logEventWithLabel(this.chapter.getContext(), "studyMode", "tts-play-selectedVerses", ((this.split) ? AppHelper.getInt("volume_split") : this.chapter.page.ref.volumeId) + "-" + this.chapter.page.ref.getBookName(this.chapter.page.chapterNumber) + "-" + this.chapter.page.verse + ":" + StudyModeChapter.versesToSpeak.get(0));
  }
}
