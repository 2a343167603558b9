/*
 * Web view client that blocks every URL navigation by returning true, and counts finished page
 * loads on the chapter.
 */
package com.lanmeria.bible;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class StudyModeChapter$18 extends WebViewClient {
  final StudyModeChapter chapter;
  
  StudyModeChapter$18(StudyModeChapter chapter) {
    this.chapter = chapter;
  }
  
  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    return true;
  }
  
  @Override
  public void onPageFinished(WebView view, String url) {
    ++this.chapter.loadedPages;
    // With a second view shown, both pages have to finish loading.
    if (this.chapter.loadedPages == (this.chapter.hasSecondView ? 2 : 1)) {
      this.chapter.onAllPagesLoaded();
    }
  }
}
