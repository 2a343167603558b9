/*
 * Runnable that looks up the verse range given by the pending selection's book, chapter, start
 * verse and end verse, then passes the chapter and that range to the selection's callback.
 */
package com.lanmeria.bible;

class StudyModeChapter$12 implements Runnable {
  final StudyModeChapter chapter;
  final PendingSelection selection;
  
  StudyModeChapter$12(StudyModeChapter chapter, PendingSelection selection) {
    this.chapter = chapter;
    this.selection = selection;
  }
  
  @Override
  public void run() {
    this.selection.callback.onResult(this.chapter, StudyModeChapter.getVerseRange(this.chapter, this.selection.book, this.selection.chapter, this.selection.startVerse, this.selection.endVerse));
  }
}
