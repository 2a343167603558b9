/*
 * Runnable that shows an InfoDialog titled parts[0] with message parts[1], so parts needs two or
 * more entries. The volume is the "volume_split" one when split is set, otherwise the chapter's.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.VolumeManager;

class StudyModeChapter$7 implements Runnable {
    
    final StudyModeChapter chapter;
    final String[] parts;
    final boolean split;
    
    StudyModeChapter$7 (StudyModeChapter chapter, String[] parts, boolean split) {
        this.chapter = chapter;
        this.parts = parts;
        this.split = split;
    }
    
    @Override
    public void run () {
        
        new InfoDialog(chapter.getContext(), parts[0], parts[1], split ? VolumeManager.getVolume(AppHelper.getInt("volume_split")) : chapter.reference.volume).show();
        
    }
    
}
