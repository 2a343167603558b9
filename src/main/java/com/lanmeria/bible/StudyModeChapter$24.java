/*
 * Dialog action that dismisses the dialog, sets the verses to speak from the first entry of
 * versesToSpeak, clears the selection, starts audio playback and logs the event.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import com.lanmeria.bible.model.AppHelper;

class StudyModeChapter$24 implements DialogAction {
  final StudyModeChapter chapter;
  final boolean split;
  
  StudyModeChapter$24(StudyModeChapter chapter, boolean split) {
    this.chapter = chapter;
    this.split = split;
  }
  
  @Override
  public void onDialogAction(Dialog dialog) {
    dialog.dismiss();
    this.chapter.setVersesToSpeak(StudyModeChapter.versesToSpeak.get(0));
    this.chapter.resetSelection();
    this.chapter.playAudio();
    // versesToSpeak is read again here, after setVersesToSpeak and playAudio have run, so the
    // logged verse is whatever those calls left at index zero.
    AppHelper.logEventWithLabel(this.chapter.getContext(), "studyMode", "tts-play-startingAtVerse", ((this.split) ? AppHelper.getInt("volume_split") : this.chapter.page.ref.volumeId) + "-" + this.chapter.page.ref.getBookName(this.chapter.page.chapterNumber) + "-" + this.chapter.page.verse + ":" + StudyModeChapter.versesToSpeak.get(0));
  }
}
