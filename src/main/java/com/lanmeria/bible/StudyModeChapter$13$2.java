/*
 * Runnable that removes from the chapter's overlay each child tagged "-1", walking from the last
 * child down so that removals do not skip any children.
 */
package com.lanmeria.bible;

import android.view.View;

class StudyModeChapter$13$2 implements Runnable {
  final StudyModeChapter$13 listener;

  StudyModeChapter$13$2(StudyModeChapter$13 listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    for (int index = this.listener.chapter.overlay.getChildCount() - 1; index >= 0; --index) {
      View child = this.listener.chapter.overlay.getChildAt(index);
      if (child.getTag() == "-1") {
        this.listener.chapter.overlay.removeView(child);
      }
    }
  }
}
