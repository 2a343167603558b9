/*
 * Timer task that makes sure the pages a segment needs are rendered before the segment runs. It
 * checks the chapter's pageCache and audioCache, at the current index or at the next index, and
 * queues a render script for each missing entry. If anything was queued, it also queues a
 * prepare-segment script. Only when nothing needed rendering does it post the segment run to the
 * chapter.
 */
package com.lanmeria.bible;

import java.util.TimerTask;

class StudyModeChapter$16 extends TimerTask {
  final StudyModeChapter chapter;
  final boolean isCurrent;
  final int position;
  
  StudyModeChapter$16(StudyModeChapter chapter, boolean isCurrent, int position) {
    this.chapter = chapter;
    this.isCurrent = isCurrent;
    this.position = position;
  }
  
  @Override
  public void run() {
    // Pages missing from the caches are rendered first; the segment is then prepared instead of run directly.
    boolean rendered;
    if (this.isCurrent) {
      rendered = false;
      if (!this.chapter.pageCache.contains(this.chapter.currentIndex)) {
        StudyModeChapter.queueScript(this.chapter, this.chapter.renderPage(this.chapter.currentIndex, false));
        rendered = true;
      }
      if (!this.chapter.audioCache.contains(this.chapter.currentIndex)) {
        StudyModeChapter.queueScript(this.chapter, this.chapter.renderPage(this.chapter.currentIndex, true));
        rendered = true;
      }
    } else {
      rendered = false;
      if (!this.chapter.pageCache.contains(this.chapter.nextIndex)) {
        StudyModeChapter.queueScript(this.chapter, this.chapter.renderPage(this.chapter.nextIndex, false));
        rendered = true;
      }
      // For the next index, audioCache is checked only when a second view is shown; for the
      // current index, it is checked in every case.
      if (this.chapter.hasSecondView && !this.chapter.audioCache.contains(this.chapter.nextIndex)) {
        StudyModeChapter.queueScript(this.chapter, this.chapter.renderPage(this.chapter.nextIndex, true));
        rendered = true;
      }
    }
    if (rendered) {
      StudyModeChapter.queueScript(this.chapter, this.chapter.prepareSegment(this.isCurrent, this.position));
      return;
    }
    this.chapter.post(new StudyModeChapter$16$1(this));
  }
}
