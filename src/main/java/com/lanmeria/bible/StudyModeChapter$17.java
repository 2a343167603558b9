/*
 * Runnable that logs a study-mode event only while the view count for the chapter's page is zero.
 * The label joins a streaming or local prefix with the volume id, and adds the study_notes setting
 * when it is positive. Any exception in this lookup or logging is caught and ignored, so it never
 * reaches the caller.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.AppHelper;

class StudyModeChapter$17 implements Runnable {
   final StudyModeChapter chapter;

   StudyModeChapter$17(StudyModeChapter chapter) {
      this.chapter = chapter;
   }

   @Override
   public void run() {
      try {
         if(AppHelper.getInstance().getViewCount(this.chapter.page) == 0) {
            String source;
            if(this.chapter.page.ref.isStreaming()) {
               source = "streaming-";
            } else {
               source = "local-";
            }

            int studyNotes = AppHelper.getInt("study_notes");
            if(studyNotes > 0) {
               AppHelper.logEvent(this.chapter.getContext(), "studyMode", source + this.chapter.page.ref.volumeId + "-" + studyNotes);
            } else {
               AppHelper.logEvent(this.chapter.getContext(), "studyMode", source + this.chapter.page.ref.volumeId);
            }
         }
      } catch (Exception ignored) {
      }

   }
}
