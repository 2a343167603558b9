/*
 * Callbacks from a scroll view to its page: scroll position, taps and long presses at content
 * coordinates, and the selection-handle hit test, drag and finish.
 */
package com.lanmeria.bible;

import android.view.MotionEvent;

/**
 * What a LanmeriaScrollView and its GestureListener report to the page. split is the pane flag
 * given to setListener.
 */
public interface ScrollListener {
	void onScrollPosition(int x, int y, boolean split);
	void onTapDetected();
	void onTap(int x, int y, boolean longPress, boolean split);
	boolean isOnSelectionHandle(MotionEvent event, boolean split);
	/**
	 * Gets the down and current events of the drag. GestureListener returns its result as
	 * onScroll's result.
	 */
	boolean onSelectionDrag(MotionEvent down, MotionEvent move, boolean split);
	void onLongPressDrag(MotionEvent event, boolean split);
	void onSelectionFinished();
}
