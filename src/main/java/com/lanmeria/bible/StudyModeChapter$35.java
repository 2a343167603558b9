/*
 * Runnable that highlights one verse by overlaying coloured Views on a FrameLayout, one for each
 * rectangle the VerseLayout returns for that verse, then calls onViewsAdded on the chapter. Each
 * overlay carries the verse number as a string tag.
 */
package com.lanmeria.bible;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import com.lanmeria.bible.model.VerseLayout;

class StudyModeChapter$35 implements Runnable {
    
    final StudyModeChapter chapter;
    final VerseLayout layout;
    final int verse;
    final FrameLayout container;
    
    StudyModeChapter$35 (StudyModeChapter chapter, VerseLayout layout, int verse, FrameLayout container) {
        this.chapter = chapter;
        this.layout = layout;
        this.verse = verse;
        this.container = container;
    }
    
    @Override
    public void run () {
        
        Rect[] rects = layout.getRects(verse, false, 0, 9999);
        FrameLayout.LayoutParams params;
        View view;
        for (int i = 0; i < rects.length; i++) {
            view = new View(chapter.getContext());
            view.setBackgroundColor(chapter.getSelectionColor(false));
            view.setTag(Integer.toString(verse));
            // Each rectangle is widened 4 px per side and raised 1 px: left 50, width 100, top 30
            // gives left 46, width 108, top 29.
            params = new FrameLayout.LayoutParams(rects[i].width()+8, rects[i].height());
            params.gravity = Gravity.TOP;
            params.leftMargin = rects[i].left-4;
            params.topMargin = rects[i].top-1;
            container.addView(view, params);
        }
        
        chapter.onViewsAdded();
        
    }
    
}
