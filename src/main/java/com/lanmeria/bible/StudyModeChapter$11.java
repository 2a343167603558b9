/*
 * Runnable that applies the stored relative layout parameters to its view when run, letting the
 * layout change be deferred by whatever runs it.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.RelativeLayout;

class StudyModeChapter$11 implements Runnable {
  final StudyModeChapter chapter;
  final View view;
  final RelativeLayout.LayoutParams params;
  
  StudyModeChapter$11(StudyModeChapter chapter, View view, RelativeLayout.LayoutParams params) {
    this.chapter = chapter;
    this.view = view;
    this.params = params;
  }
  
  @Override
  public void run() {
    this.view.setLayoutParams(this.params);
  }
}
