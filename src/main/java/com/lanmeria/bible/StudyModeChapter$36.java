/*
 * Runnable that sends the chapter to a VerseLocation, passing its volume id, its reference and the
 * highlight flag to gotoLocation.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.VerseLocation;

class StudyModeChapter$36 implements Runnable {
    
    final StudyModeChapter chapter;
    final VerseLocation location;
    final boolean highlight;
    
    StudyModeChapter$36 (StudyModeChapter chapter, VerseLocation location, boolean highlight) {
        this.chapter = chapter;
        this.location = location;
        this.highlight = highlight;
    }

    @Override
    public void run () {
        
        chapter.gotoLocation(location.volume.id, location.reference, highlight);
        
    }
    
}
