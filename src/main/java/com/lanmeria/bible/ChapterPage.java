/*
 * Interface through which the reader, the adapter and the pager drive one chapter page without
 * knowing its class. Its methods fall into loading, selection and annotations, scrolling, and
 * speech. getTag returns the Integer position that the pager's findPageByTag matches.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.Reference;

/**
 * One chapter page of the pager, as its owner (MainActivity, ChapterAdapter, ChapterPager and
 * the share menu) sees it. The pager tags each page with its Integer position.
 */
public interface ChapterPage {
	Object getTag();
	Reference getReference();
	int getCurrentVerse();
	void setComplete(boolean restarted);

	// Loading, in the stages of StudyModeState
	int step();
	boolean isLoaded();
	void finishLoading();
	boolean needsReload();
	void reload();
	void close();
	void onScrollIdle();
	void refreshAnnotations();
	void refreshHighlights(int verse);

	// Selection and annotations
	boolean hasSelection();
	String getSelectedBookChapterVerseLabel();
	/**
	 * The text is not returned. The page hands it, together with itself, to listener's
	 * onSelectedVerses.
	 */
	void getSelectedText(boolean shortName, boolean withVersion, boolean withVerseNumbers, boolean addTrailingNewLine, SelectedVersesListener listener);
	String getSelectionLabel();
	Reference getLastSelectedReference();
	void deselectAll();
	void setHighlight(int type);
	void removeHighlights();
	void addBookmark();

	// Scrolling
	void goToVerse(int verse);
	void scrollVerseIntoView(int verse);
	void cancelScrollTimer();
	boolean canAutoScroll();
	boolean isAutoScrolling();
	void stopAutoScroll();

	// Speech
	void startSpeaking(boolean split, boolean dismiss);
	void speakChapter(boolean split);
	int speakNextVerse();
	void verseSpoken();
	void clearSpeakingVerses();
}
