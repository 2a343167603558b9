/*
 * Runnable that asks ContentLoader to load the content for one verse id, using the chapter's
 * Context and handing over the ContentCallback that receives the result.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.mycontent.ContentLoader;

class StudyModeChapter$38 implements Runnable {
    
    final StudyModeChapter chapter;
    final long verseId;
    final ContentCallback callback;
    
    StudyModeChapter$38 (StudyModeChapter chapter, long verseId, ContentCallback callback) {
        this.chapter = chapter;
        this.verseId = verseId;
        this.callback = callback;
    }
    
    @Override
    public void run () {
        
        ContentLoader.load(chapter.getContext(), verseId, callback);
        
    }
    
}
