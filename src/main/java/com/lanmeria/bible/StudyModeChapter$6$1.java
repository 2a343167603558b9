/*
 * Runnable that shows an InfoDialog with the owner's title and message, using the volume from the
 * "volume_split" setting when owner.split is set and otherwise the chapter's volume.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.VolumeManager;

class StudyModeChapter$6$1 implements Runnable {
    
    final StudyModeChapter$6 owner;
    
    StudyModeChapter$6$1 (StudyModeChapter$6 owner) {
        this.owner = owner;
    }
    
    @Override
    public void run () {
        
        new InfoDialog(owner.chapter.getContext(), owner.title, owner.message, owner.split ? VolumeManager.getVolume(AppHelper.getInt("volume_split")) : owner.chapter.reference.volume).show();
        
    }
    
}
