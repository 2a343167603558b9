/*
 * Lets drawer fragments reach the reader's current page, all pages and page flags without holding
 * the activity.
 */
package com.lanmeria.bible;

/**
 * The reader's pages and drawers, as the drawers' fragments ask about them.
 */
public interface StudyHost {
	ChapterPage getCurrentPage();
	ChapterPage[] getAllPages();
	void clearCompleteFlags();
	boolean isMyContentShown();
}
