/*
 * Chrome client that logs every console message from the page with its line and source, then
 * completes the chapter's first pending key with an empty result.
 */
package com.lanmeria.bible;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

class StudyModeChapter$19 extends WebChromeClient {
  final StudyModeChapter chapter;
  
  StudyModeChapter$19(StudyModeChapter chapter) {
    this.chapter = chapter;
  }
  
  @Override
  public boolean onConsoleMessage(ConsoleMessage message) {
    Log.d("Lanmeria", message.message() + " -- From line " + message.lineNumber() + " of " + message.sourceId());
    // Any console output, whatever its text, is treated as completing the pending command at index
    // zero.
    this.chapter.jsCommandComplete(this.chapter.pendingKeys.keyAt(0), "");
    return true;
  }
}
