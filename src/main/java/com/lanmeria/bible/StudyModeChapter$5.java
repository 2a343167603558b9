/*
 * Runnable that applies a handle drag to the selection in the main or split layout. It picks that
 * layout's handle pair and swaps the two when the layout is not forward. The dragged handle
 * chooses which end moves: handle2 replaces the start pair, handle1 the end pair, each with
 * startIndex and the word from wordAt.
 */
package com.lanmeria.bible;

import android.widget.ImageView;
import com.lanmeria.bible.model.VerseLayout;

class StudyModeChapter$5 implements Runnable {
    
    final StudyModeChapter chapter;
    final boolean split;
    final int startIndex;
    final int endIndex;
    final int wordIndex;
    
    StudyModeChapter$5 (StudyModeChapter chapter, boolean split, int startIndex, int endIndex, int wordIndex) {
        this.chapter = chapter;
        this.split = split;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.wordIndex = wordIndex;
    }
    
    @Override
    public void run () {
        
        ImageView handle1, handle2;
        if (split) {
            handle1 = chapter.splitFirstHandle;
            handle2 = chapter.splitSecondHandle;
        } else {
            handle1 = chapter.firstHandle;
            handle2 = chapter.secondHandle;
        }
        
        VerseLayout layout = split ? chapter.splitLayout : chapter.mainLayout;
        if (!layout.isForward()) {
            ImageView temp = handle1;
            handle1 = handle2;
            handle2 = temp;
        }
        
        // Finds the word at the drag point, passing startIndex, endIndex and wordIndex to the
        // layout.
        int bottomRight = layout.wordAt(startIndex, endIndex, wordIndex);
        if (chapter.draggedHandle == handle2) {
            chapter.setSelection(startIndex, bottomRight, chapter.selEndVerse, chapter.selEndWord, split);
        } else if (chapter.draggedHandle == handle1) {
            chapter.setSelection(chapter.selStartVerse, chapter.selStartWord, startIndex, bottomRight, split);
        }
        // Cleared after either branch, and also when the dragged handle matches neither handle.
        chapter.updatingHandle = false;
        
    }
    
}
