package com.lanmeria.bible;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ViewParent;
import android.widget.ScrollView;
import com.lanmeria.bible.model.AppHelper;

/**
 * ScrollView adding double-tap detection, long-press selection, settle detection and timed
 * auto-scroll.
 */
public class LanmeriaScrollView extends ScrollView {
    
	ScrollListener listener = null;
	boolean extendSelection = false;
	int downX = 0, downY = 0;
	long downTime = 0;
	int tapTimeout = 300;
	int tapSlop = AppHelper.dpToPx(20);
	int lastX = -1, lastY = -1;
	boolean lastExtend = true;
	boolean longPressing = false;
	int scrollLimit;
	boolean autoScrolling, autoScrollPending;
	boolean settling, selecting;
	int startScrollY, lastScrollY;
	GestureDetector gestureDetector;
	Runnable settleCheck;
	
	/**
	 * One auto-scroll step; it reschedules itself until scrollLimit is reached or autoScrolling
	 * turns off.
	 */
	final void autoScrollStep () {
		autoScrollPending = false;
		if (autoScrolling && listener != null) {
			// Speed scales with font size, e.g. as_speed 10 at font_percent 150 gives 15.
			int as_speed = AppHelper.getInt("as_speed") * AppHelper.getInt("font_percent") / 100;
			if (as_speed == 0) as_speed = 1;
			// e.g. speed 15: delay 200/15 = 13 < 25, so dy = 49/13 = 3 and delay 25.
			int delay = 200 / as_speed;
			int dy = 1;
			if (delay < 25) {
				// keep a minimum delay and scroll further per step instead
				dy = 49 / delay;
				delay = 25;
			}
			int y = getScrollY() + dy;
			if (y < scrollLimit) {
				scrollTo(0, y);
				postDelayed(new LanmeriaScrollView$3(this), delay);
				autoScrollPending = true;
			} else autoScrolling = false;
		}
	}
	
	public void stopAutoScroll () {
		autoScrolling = false;
	}
	
	public boolean isAutoScrolling () {
		return autoScrolling;
	}
	
	public boolean isSettling () {
		return settling;
	}
	
	/**
	 * getContext() must be an AppActivity here.
	 */
	final void finishSettling () {
		settling = false;
		((AppActivity)getContext()).onScrollSettled();
		
		// Auto-scroll resumes once a settle finishes, if it is still on and no step is waiting.
		if (autoScrolling && !autoScrollPending) autoScrollStep();
	}

	public LanmeriaScrollView(Context c, AttributeSet attrs) {
		super(c, attrs);
		if (!isInEditMode()) {
			setVerticalScrollBarEnabled(false);
			
			GestureListener l = new GestureListener(this);
			gestureDetector = new GestureDetector(c, l);
			
			setOnTouchListener(new LanmeriaScrollView$1(this));
			
			settleCheck = new LanmeriaScrollView$2(this);
		}
	}
	
	public void setListener (ScrollListener listener, boolean extendSelection, int scrollLimit) {
		this.listener = listener;
		this.extendSelection = extendSelection;
		this.scrollLimit = scrollLimit;		
	}
	
	@Override
	protected void onScrollChanged (int x, int y, int oldX, int oldY) {
		// Repeated calls with an unchanged position and mode are ignored, so the listener hears
		// each change once.
		if (x != lastX || y != lastY || extendSelection != lastExtend) {
			lastX = x;
			lastY = y;
			lastExtend = extendSelection;
			if (listener != null) listener.onScrollPosition(x, y, extendSelection);
			
			// Starts one settle poll loop; while settling, further scrolls only move lastScrollY.
			if (!settling && y != oldY) {
				settleCheck.run();
			}
		}
	}
	
	/**
	 * Paging in the enclosing ChapterPager is off while selecting, so selection drags don't change
	 * chapters.
	 */
	final void setSelecting (boolean value) {
		if (value != selecting) {
			selecting = value;
			
			ViewParent p = getParent();
			while (p != null && p.getClass() != ChapterPager.class) p = p.getParent();
			if (p != null) ((ChapterPager)p).setPagingEnabled(!selecting);
		}
	}
	
}
