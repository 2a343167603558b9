/*
 * Runnable that, when run, shows the chunk of the chapter between the pending selection's start
 * and end values.
 */
package com.lanmeria.bible;

class StudyModeChapter$1 implements Runnable {
  final StudyModeChapter chapter;
  final PendingSelection selection;
  
  StudyModeChapter$1(StudyModeChapter chapter, PendingSelection selection) {
    this.chapter = chapter;
    this.selection = selection;
  }
  
  @Override
  public void run() {
    this.chapter.showChunk(this.selection.start, this.selection.end);
  }
}
