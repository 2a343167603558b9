/*
 * Runnable that runs the task's segment on the chapter, passing the task's current flag and
 * position.
 */
package com.lanmeria.bible;

class StudyModeChapter$16$1 implements Runnable {
  final StudyModeChapter$16 task;
  
  StudyModeChapter$16$1(StudyModeChapter$16 task) {
    this.task = task;
  }
  
  @Override
  public void run() {
    StudyModeChapter.runSegment(this.task.chapter, this.task.isCurrent, this.task.position);
  }
}
