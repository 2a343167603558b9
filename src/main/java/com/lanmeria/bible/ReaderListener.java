/*
 * Callbacks from a LinkView: swipes, whether a reader is ready, its reading position, page loaded,
 * and requests to open a reference or go to a verse.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Reference;

/**
 * What a LinkView tells the pane or dialog that shows it.
 */
public interface ReaderListener {
	void onSwipeLeft();

	void onSwipeRight();

	boolean isReaderReady();

	ReadingPosition getReadingPosition();

	void onPageLoaded();

	void openReference(Reference reference);

	void goToVerse(int verse);
}
