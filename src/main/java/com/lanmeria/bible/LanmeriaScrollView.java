/*
 * A ScrollView that reports scroll positions to a listener, detects double taps and long-press
 * drags, runs timed auto-scrolling, and notices when scrolling comes to rest. Every touch goes
 * through TouchListener, which stops auto-scroll, compares releases to find double taps, forwards
 * long-press moves, feeds the gesture detector, and consumes events while selecting. Vertical
 * scroll changes start a SettleCheck loop that polls every 100 ms until the position holds still,
 * then finishSettling notifies the activity and resumes auto-scroll. Auto-scroll reposts
 * NextAutoScrollStep until scrollLimit is reached or autoScrolling is cleared.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ScrollView;
import com.lanmeria.bible.model.AppHelper;

public class LanmeriaScrollView extends ScrollView {
    
	/**
	 * Stays null until setListener; the scroll, tap and long-press callbacks each check it before
	 * use.
	 */
	ScrollListener listener = null;
	boolean extendSelection = false;
	/**
	 * Position and time of the last release that did not complete a double tap; the next release
	 * is compared against them.
	 */
	int lastUpX = 0, lastUpY = 0;
	long lastUpTime = 0;
	/**
	 * A second release counts as a double tap only within 300 ms of the first and within 20 dp of
	 * it on each axis.
	 */
	int tapTimeout = 300;
	int tapSlop = AppHelper.dpToPx(20);
	/**
	 * Start values that no real scroll matches, so the first onScrollChanged is always reported.
	 */
	int lastX = -1, lastY = -1;
	boolean lastExtend = true;
	boolean longPressing = false;
	/**
	 * Auto-scroll stops once the next position would reach or pass this value.
	 */
	int scrollLimit;
	/**
	 * autoScrollPending is true while a step is posted, so finishSettling does not start a second
	 * step chain.
	 */
	boolean autoScrolling, autoScrollPending;
	boolean settling, selecting;
	/**
	 * lastScrollY is the previous settle sample, compared against the current scrollY.
	 */
	int startScrollY, lastScrollY;
	GestureDetector gestureDetector;
	Runnable settleCheck;
	
	final void autoScrollStep () {
		// This run consumes the posted step; the flag is set again only if another step is posted.
		autoScrollPending = false;
		if (autoScrolling && listener != null) {
			int as_speed = AppHelper.getInt("as_speed") * AppHelper.getInt("font_percent") / 100;
			if (as_speed == 0) as_speed = 1;
			// Speed is scaled by font percent: as_speed 4 at 100% gives delay 50 and dy 1;
			// as_speed 10 gives delay 20, so dy becomes 49/20 = 2 and delay 25.
			int delay = 200 / as_speed;
			int dy = 1;
			if (delay < 25) {
				// keep a minimum delay and scroll further per step instead
				dy = 49 / delay;
				delay = 25;
			}
			int y = getScrollY() + dy;
			// scrollTo fires onScrollChanged, which may start a settle check alongside the step
			// chain.
			if (y < scrollLimit) {
				scrollTo(0, y);
				postDelayed(new NextAutoScrollStep(this), delay);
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
	 * Called by SettleCheck; the Context must be an AppActivity or the cast fails.
	 */
	final void finishSettling () {
		settling = false;
		((AppActivity)getContext()).onScrollSettled();
		
		// Auto-scroll resumes once a settle finishes, if it is still on and no step is waiting.
		if (autoScrolling && !autoScrollPending) autoScrollStep();
	}

	public LanmeriaScrollView(Context c, AttributeSet attrs) {
		super(c, attrs);
		// In the layout editor no detector, touch listener or settle check is made, so those
		// fields stay null there.
		if (!isInEditMode()) {
			setVerticalScrollBarEnabled(false);
			
			gestureDetector = new GestureDetector(c, new GestureListener(this));
			
			setOnTouchListener(new TouchListener(this));
			
			settleCheck = new SettleCheck(this);
		}
	}
	
	public void setListener (ScrollListener listener, boolean extendSelection, int scrollLimit) {
		this.listener = listener;
		this.extendSelection = extendSelection;
		this.scrollLimit = scrollLimit;		
	}
	
	@Override
	protected void onScrollChanged (int x, int y, int oldX, int oldY) {
		// Drops repeat calls whose position and extend flag are unchanged.
		if (x != lastX || y != lastY || extendSelection != lastExtend) {
			lastX = x;
			lastY = y;
			lastExtend = extendSelection;
			if (listener != null) listener.onScrollPosition(x, y, extendSelection);
			
			// Only a vertical move outside a settle starts the loop; SettleCheck's first run sets
			// settling and schedules itself.
			if (!settling && y != oldY) {
				settleCheck.run();
			}
		}
	}
	
	final void setSelecting (boolean value) {
		if (value != selecting) {
			selecting = value;
			
			// Walks up to the nearest parent whose class is exactly ChapterPager and turns its
			// paging off while selecting; with no such parent only the flag changes.
			ViewParent p = getParent();
			while (p != null && p.getClass() != ChapterPager.class) p = p.getParent();
			if (p != null) ((ChapterPager)p).setPagingEnabled(!selecting);
		}
	}
	
	/**
	 * Returns true only while selecting, so the ScrollView scrolls normally at all other times.
	 */
	static class TouchListener implements View.OnTouchListener {

		final LanmeriaScrollView scrollView;

		TouchListener (LanmeriaScrollView view) {
			this.scrollView = view;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Any touch event at all stops auto-scroll.
			scrollView.autoScrolling = false;
			if (event.getAction() == MotionEvent.ACTION_UP) {
				int upX = (int)event.getX();
				int upY = (int)event.getY();
				long upTime = event.getEventTime();
				// Example: a release at (100,200) at 1000 ms, then one at (110,205) at 1250 ms, is
				// a double tap reported at (100,200), the first release's position.
				if (upTime - scrollView.lastUpTime < scrollView.tapTimeout && Math.abs(scrollView.lastUpX - upX) < scrollView.tapSlop && Math.abs(scrollView.lastUpY - upY) < scrollView.tapSlop) {
					final int tapX = scrollView.lastUpX, tapY = scrollView.lastUpY;
					// Reset so a third quick release doesn't fire again; lastUpTime 0 always fails the
					// time test.
					scrollView.lastUpX = scrollView.lastUpY = 0;
					scrollView.lastUpTime = 0;
					// Taps during a settle or a selection are dropped, though the saved release is
					// still reset.
					if (scrollView.listener != null && !scrollView.settling && !scrollView.selecting) {
						// onTapDetected runs first; onTap follows on a later pass of the message
						// queue.
						scrollView.post(new DelayedTap(this, tapX, tapY));
						scrollView.listener.onTapDetected();
					}
				} else {
					scrollView.lastUpX = upX;
					scrollView.lastUpY = upY;
					scrollView.lastUpTime = upTime;
				}
			}
			// While long-pressing, each MOVE drags the selection and turns selecting on; any other
			// action ends the long press.
			if (scrollView.longPressing) {
				if (scrollView.listener != null && event.getAction() == MotionEvent.ACTION_MOVE) {
					Log.d("Lanmeria", "long press move");
					scrollView.listener.onLongPressDrag(event, scrollView.extendSelection);
					scrollView.setSelecting(true);
				} else {
					Log.d("Lanmeria", "long press complete");
					scrollView.longPressing = false;
				}
			}

			// The detector sees every event, after the long-press handling above.
			scrollView.gestureDetector.onTouchEvent(event);

			// UP or CANCEL ends the selection and re-enables paging; the event is still consumed.
			if (scrollView.selecting) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
					scrollView.setSelecting(false);
					if (scrollView.listener != null) scrollView.listener.onSelectionFinished();
				}
				return true;
			} else return false;
		}

	}
	
	static class DelayedTap implements Runnable {

		final TouchListener owner;
		final int x, y;

		DelayedTap (TouchListener owner, int x, int y) {
			this.owner = owner;
			this.x = x;
			this.y = y;
		}

		@Override
		public void run () {

			// Reads extendSelection when the post runs, not when the tap was detected.
			owner.scrollView.listener.onTap(x, y, false, owner.scrollView.extendSelection);

		}

	}
	
	static class SettleCheck implements Runnable {

		final LanmeriaScrollView scrollView;

		SettleCheck (LanmeriaScrollView view) {
			this.scrollView = view;
		}

		@Override
		public void run () {
			// Two samples 100 ms apart that match end the settle: 500 then 520 reschedules, 520
			// again finishes.
			if (scrollView.settling) {
				if (scrollView.lastScrollY == scrollView.getScrollY()) {
					scrollView.finishSettling();
				} else {
					scrollView.lastScrollY = scrollView.getScrollY();
					scrollView.postDelayed(scrollView.settleCheck, 100);
				}
			} else {
				scrollView.settling = true;
				scrollView.lastScrollY = scrollView.startScrollY = scrollView.getScrollY();
				scrollView.postDelayed(scrollView.settleCheck, 100);
			}
		}

	}
	
	static class NextAutoScrollStep implements Runnable {

		final LanmeriaScrollView scrollView;

		NextAutoScrollStep (LanmeriaScrollView scrollView) {
			this.scrollView = scrollView;
		}

		@Override
		public void run () {
			// autoScrollStep rechecks autoScrolling, so a step posted before a stop moves nothing.
			scrollView.autoScrollStep();
		}

	}
	
}
