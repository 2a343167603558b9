/*
 * Dialog action that dismisses the dialog, sets the verses to speak from the stored verse and
 * clears the selection; it does not start playback itself.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import com.lanmeria.bible.model.AppHelper;

class StudyModeChapter$27 implements DialogAction {
  final StudyModeChapter chapter;
  final int verse;
  final boolean split;
  
  StudyModeChapter$27(StudyModeChapter chapter, int verse, boolean split) {
    this.chapter = chapter;
    this.verse = verse;
    this.split = split;
  }
  
  @Override
  public void onDialogAction(Dialog dialog) {
    dialog.dismiss();
    this.chapter.setVersesToSpeak(this.verse);
    this.chapter.resetSelection();
    // The logged label always ends in ":1", whatever the stored verse is. In split mode the volume
    // comes from the volume_split setting.
    AppHelper.logEventWithLabel(this.chapter.getContext(), "studyMode", "tts-play-startingAtVerse", ((this.split) ? AppHelper.getInt("volume_split") : this.chapter.page.ref.volumeId) + "-" + this.chapter.page.ref.getBookName(this.chapter.page.chapterNumber) + "-" + this.chapter.page.verse + ":1");
  }
}
