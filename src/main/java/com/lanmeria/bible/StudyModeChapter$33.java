/*
 * Runnable that scrolls the chapter to the verse held in a PendingSelection by passing that verse
 * number to showVerse.
 */
package com.lanmeria.bible;

class StudyModeChapter$33 implements Runnable {
    
    final StudyModeChapter chapter;
    final PendingSelection selection;
    
    StudyModeChapter$33 (StudyModeChapter chapter, PendingSelection selection) {
        this.chapter = chapter;
        this.selection = selection;
    }
    
    @Override
    public void run () {
        
        chapter.showVerse(selection.verse);
        
    }
    
}
