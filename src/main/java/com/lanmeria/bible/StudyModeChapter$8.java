/*
 * Runnable that clears the chapter's selection when the "clear_selection" setting is on, and does
 * nothing otherwise.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.AppHelper;

class StudyModeChapter$8 implements Runnable {
    
    final StudyModeChapter chapter;
    
    StudyModeChapter$8 (StudyModeChapter chapter) {
        this.chapter = chapter;
    }
    
    @Override
    public void run () {
        
        if (AppHelper.getBoolean("clear_selection")) chapter.clearSelection();
        
    }
    
}
