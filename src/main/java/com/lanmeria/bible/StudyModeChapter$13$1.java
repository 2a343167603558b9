/*
 * Runnable run when the listener's animation ends; it fades the listener's view from fully opaque
 * to fully transparent.
 */
package com.lanmeria.bible;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class StudyModeChapter$13$1 implements Runnable {
  final StudyModeChapter$13 listener;

  StudyModeChapter$13$1(StudyModeChapter$13 listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    Animation fadeOut = new AlphaAnimation(1.0F, 0.0F);
    // The fade takes 1.5 seconds, and fill-after keeps the view at zero alpha once it finishes
    // instead of snapping back.
    fadeOut.setDuration(1500L);
    fadeOut.setFillAfter(true);
    this.listener.view.startAnimation(fadeOut);
  }
}
