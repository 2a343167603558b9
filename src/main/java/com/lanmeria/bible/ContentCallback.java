/*
 * A note is added with its whole VerseLocation but removed by its id alone, so implementers must
 * be able to find notes by id.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.VerseLocation;

/**
 * Told by the note editor (mycontent.ContentLoader) when a margin note is saved or deleted, so the
 * page shows or drops its icon.
 */
public interface ContentCallback {
	void addMarginNote(VerseLocation marginNote);
	void removeMarginNote(long marginNoteId);
}
