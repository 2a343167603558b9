/*
 * Runnable that removes from a frame layout each child whose string tag parses to the given
 * integer, then has the chapter refresh its labels.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.FrameLayout;

class StudyModeChapter$10 implements Runnable {
  final StudyModeChapter chapter;
  final FrameLayout layout;
  final int viewTag;
  
  StudyModeChapter$10(StudyModeChapter chapter, FrameLayout layout, int viewTag) {
    this.chapter = chapter;
    this.layout = layout;
    this.viewTag = viewTag;
  }
  
  @Override
  public void run() {
    // Walks from the last child down, so removing a child never shifts the indices still left to
    // visit.
    for (int index = this.layout.getChildCount() - 1; index >= 0; --index) {
      View child = this.layout.getChildAt(index);
      if (Integer.parseInt((String)child.getTag()) == this.viewTag) {
        this.layout.removeView(child);
      }
    }
    this.chapter.refreshLabels();
  }
}
