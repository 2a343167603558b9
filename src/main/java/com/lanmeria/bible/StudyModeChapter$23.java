/*
 * Runnable that runs the chapter's segment, using the pending selection's page and verse fields as
 * the two arguments.
 */
package com.lanmeria.bible;

class StudyModeChapter$23 implements Runnable {
  final StudyModeChapter chapter;
  final PendingSelection selection;
  
  StudyModeChapter$23(StudyModeChapter chapter, PendingSelection selection) {
    this.chapter = chapter;
    this.selection = selection;
  }
  
  @Override
  public void run() {
    StudyModeChapter.runSegment(this.chapter, this.selection.page, this.selection.verse);
  }
}
