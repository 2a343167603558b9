/*
 * Animation listener that, when its animation ends, starts a fade-out of its view right away and
 * schedules removal of the "-1"-tagged overlay children for later.
 */
package com.lanmeria.bible;

import android.view.View;
import android.view.animation.Animation;

class StudyModeChapter$13 implements Animation.AnimationListener {
  final View view;
  final StudyModeChapter chapter;
  
  StudyModeChapter$13(StudyModeChapter chapter, View view) {
    this.chapter = chapter;
    this.view = view;
  }
  
  @Override
  public void onAnimationEnd(Animation animation) {
    this.view.post(new StudyModeChapter$13$1(this));
    // The 2000 ms delay is longer than the 1500 ms fade, so the children are removed only after
    // the fade has had time to finish.
    this.view.postDelayed(new StudyModeChapter$13$2(this), 2000L);
  }
  
  @Override
  public void onAnimationRepeat(Animation animation) {}
  
  @Override
  public void onAnimationStart(Animation animation) {}
}
