/*
 * Receives the selected verses' text together with the page it came from.
 */
package com.lanmeria.bible;

/**
 * Gets the text of the selected verses once the page has it (getSelectedText).
 */
public interface SelectedVersesListener {
	void onSelectedVerses(ChapterPage page, String text);
}
