/*
 * Runnable that scrolls a web view and two frame layouts to the same x and y offsets, keeping both
 * layers in step with the page's scroll position.
 */
package com.lanmeria.bible;

import android.webkit.WebView;
import android.widget.FrameLayout;

class StudyModeChapter$15 implements Runnable {
  final StudyModeChapter chapter;
  final WebView webView;
  final int scrollX;
  final int scrollY;
  final FrameLayout firstLayer;
  final FrameLayout secondLayer;
  
  StudyModeChapter$15(StudyModeChapter chapter, WebView webView, int scrollX, int scrollY, FrameLayout firstLayer, FrameLayout secondLayer) {
    this.chapter = chapter;
    this.webView = webView;
    this.scrollX = scrollX;
    this.scrollY = scrollY;
    this.firstLayer = firstLayer;
    this.secondLayer = secondLayer;
  }
  
  @Override
  public void run() {
    // All three views get the same offsets. If one of them were skipped, its contents would stay
    // at its old scroll position and drift out of line with the page.
    this.webView.scrollTo(this.scrollX, this.scrollY);
    this.firstLayer.scrollTo(this.scrollX, this.scrollY);
    this.secondLayer.scrollTo(this.scrollX, this.scrollY);
  }
}
