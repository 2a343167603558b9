/*
 * Runnable that reports a finished command to the page script, loading a javascript: URL that
 * calls JAVA.jsCommandComplete with the callback id and the selection result.
 */
package com.lanmeria.bible;

import android.webkit.WebView;

class StudyModeChapter$34 implements Runnable {
    
    final StudyModeChapter chapter;
    final WebView webView;
    final int callbackId;
    final PendingSelection selection;
    
    StudyModeChapter$34 (StudyModeChapter chapter, WebView webView, int callbackId, PendingSelection selection) {
        this.chapter = chapter;
        this.webView = webView;
        this.callbackId = callbackId;
        this.selection = selection;
    }
    
    @Override
    public void run () {
        
        // The result is joined into the script text by its string form, unquoted, so that form
        // must read as a script value.
        webView.loadUrl("javascript:JAVA.jsCommandComplete("+callbackId+", "+selection.result+")");
        
    }
    
}
