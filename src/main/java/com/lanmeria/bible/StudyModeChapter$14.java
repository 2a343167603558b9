/*
 * Runnable that adds a view to the chapter's overlay with the given frame layout parameters, then
 * starts the given animation on that view.
 */
package com.lanmeria.bible;

import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;

class StudyModeChapter$14 implements Runnable {
  final StudyModeChapter chapter;
  final View view;
  final FrameLayout.LayoutParams params;
  final Animation animation;
  
  StudyModeChapter$14(StudyModeChapter chapter, View view, FrameLayout.LayoutParams params, Animation animation) {
    this.chapter = chapter;
    this.view = view;
    this.params = params;
    this.animation = animation;
  }
  
  @Override
  public void run() {
    this.chapter.overlay.addView(this.view, this.params);
    // The view is added first, so the animation plays on a view that is already in the overlay.
    this.view.startAnimation(this.animation);
  }
}
