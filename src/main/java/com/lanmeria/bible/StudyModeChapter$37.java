/*
 * Runnable that adds a prepared View to a FrameLayout with the given layout params, so the
 * insertion happens when the queue that runs it gets to it.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.FrameLayout;

class StudyModeChapter$37 implements Runnable {
    
    final StudyModeChapter chapter;
    final FrameLayout layout;
    final View view;
    final FrameLayout.LayoutParams params;
    
    StudyModeChapter$37 (StudyModeChapter chapter, FrameLayout layout, View view, FrameLayout.LayoutParams params) {
        this.chapter = chapter;
        this.layout = layout;
        this.view = view;
        this.params = params;
    }
    
    @Override
    public void run () {
        
        layout.addView(view, params);
        
    }
    
}
