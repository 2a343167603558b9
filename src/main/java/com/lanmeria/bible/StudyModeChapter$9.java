/*
 * Runnable that turns a pending tap into a one-word selection. It looks up the word at the tap's x
 * and y within the chosen verse of the main or split layout; -1 means no word, and then nothing
 * happens. On a hit that word becomes both ends of the selection, wordSelected is set, a tracking
 * event is logged and onWordSelected is called.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.AppHelper;

class StudyModeChapter$9 implements Runnable {
    
    final StudyModeChapter chapter;
    final PendingSelection selection;
    
    StudyModeChapter$9 (StudyModeChapter chapter, PendingSelection selection) {
        this.chapter = chapter;
        this.selection = selection;
    }
    
    @Override
    public void run () {
        
        int selectedWord = (selection.split ? chapter.splitLayout : chapter.mainLayout).wordAt(
                selection.verse,
                selection.x,
                selection.y);
        if (selectedWord > -1) {
            chapter.setSelection(selection.verse, selectedWord, selection.verse, selectedWord, selection.split);
            chapter.wordSelected = true;
            
            // The label reads volume-book-chapter:verse-wword, for example 3-Book-2:16-w4; the
            // book name always comes from the main reference's volume, even for the split view.
            AppHelper.trackEvent(chapter.getContext(), "studyMode", "selection-new-word",
                    (selection.split ? AppHelper.getInt("volume_split") : chapter.reference.volume.id) + "-" +
                    chapter.reference.volume.getBookName(chapter.reference.book) + "-" +
                    chapter.reference.chapter + ":" +
                    selection.verse + "-w" + selectedWord);
            
            chapter.onWordSelected(selection);
        }
        
    }
    
}
