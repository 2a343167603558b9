/*
 * Mutable record of one page query, tied for life to its StudyModeChapter. Its other fields are
 * set by whoever queues it.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.VerseLocation;

/**
 * One queued page query of a StudyModeChapter: the script in js, and what its result is for.
 * x and y are px in the pane's content.
 */
class PendingSelection {
	final StudyModeChapter chapter;
	/**
	 * type picks how the query's result is handled once it arrives.
	 */
	QuickTouchCommand type;
	String js;						// null: completes without asking the page
	boolean split;
	int verse;
	int x, y;
	boolean needsLayout;			// the result is the verse's word rects
	String link;
	Highlight highlight;
	VerseLocation marginNote;
	boolean longPress;
	boolean userNavigation;

	// For QT_SELECTED_VERSESLISTENER
	SelectedVersesListener listener;
	boolean shortName, withVersion, withVerseNumbers, addTrailingNewLine;

	PendingSelection(StudyModeChapter chapter) {
		this.chapter = chapter;
	}
}
