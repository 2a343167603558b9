/*
 * Gesture detector callbacks that drive a LanmeriaScrollView's selecting and longPressing fields
 * and report to its ScrollListener, passing along the view's extendSelection flag. A down on a
 * handle turns on selecting, scrolls while selecting become selection drags, and a long press
 * outside a drag becomes a long-press tap.
 */
package com.lanmeria.bible;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Long presses and selection-handle drags of a LanmeriaScrollView. Taps are detected by the view's
 * own touch listener.
 */
class GestureListener extends GestureDetector.SimpleOnGestureListener {
	final LanmeriaScrollView scrollView;

	GestureListener(LanmeriaScrollView scrollView) {
		this.scrollView = scrollView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// A press on a selection handle starts a drag: while selecting, the touch listener keeps
		// the moves from scrolling the view.
		if (scrollView.listener != null && scrollView.listener.isOnSelectionHandle(e, scrollView.extendSelection))
			scrollView.setSelecting(true);
		// Returning false from onDown makes the detector's onTouchEvent return false for the down
		// event.
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (scrollView.selecting && scrollView.listener != null)
			return scrollView.listener.onSelectionDrag(e1, e2, scrollView.extendSelection);
		// Without selecting, or with no listener, the scroll is left alone.
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// The page looks up the word under the press; moves until the release extend the
		// selection (the touch listener passes them on while longPressing).
		if (scrollView.listener != null && !scrollView.selecting) {
			// This is skipped while selecting, so a long press during a handle drag doesn't start
			// a new word lookup.
			scrollView.longPressing = true;
			scrollView.listener.onTap((int)e.getX(), (int)e.getY(), true, scrollView.extendSelection);
		}
	}
}
