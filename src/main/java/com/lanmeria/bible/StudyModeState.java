/*
 * Lists the loading stages of a chapter page, which StudyModeChapter steps through by declaration
 * order.
 */
package com.lanmeria.bible;

/**
 * The stages a chapter page loads through. StudyModeChapter.advanceState steps to the next value,
 * so the declaration order is the loading pipeline and its skips count stages: without
 * thumbnails SM_CREATE_THUMBS moves four stages on to SM_ADD_VIEWS.
 */
public enum StudyModeState {
	/**
	 * Inserting or reordering values moves where each step and skip lands, since stages are
	 * counted by position.
	 */
	SM_STARTING,
	SM_LOADING_WEBVIEW,			// left when the page finishes loading
	SM_CREATE_THUMBS,
	SM_WAIT_FOR_THUMBS,			// left by ThumbnailTask
	SM_CREATE_SCRIPT,
	SM_WAIT_FOR_CREATE_SCRIPT,
	SM_ADD_VIEWS,
	SM_WAIT_FOR_ADD_VIEWS,
	SM_GOTO_VERSE,
	SM_WAIT_FOR_GOTO_VERSE,
	SM_REVEAL_VIEWS,
	SM_FINISHING,				// left by finishLoading, 500 ms after the views show
	SM_COMPLETE,
	SM_CLOSING
}
