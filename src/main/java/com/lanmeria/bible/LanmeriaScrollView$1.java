package com.lanmeria.bible;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

class LanmeriaScrollView$1 implements View.OnTouchListener {
    
    final LanmeriaScrollView scrollView;
    
    LanmeriaScrollView$1 (LanmeriaScrollView view) {
        this.scrollView = view;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch stops auto-scroll.
        scrollView.autoScrolling = false;
        // Position and time are recorded on release, not on press, so a tap fires on a second
        // release within 300 ms and tapSlop of the previous one.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            int ax = (int)event.getX();
            int ay = (int)event.getY();
            long et = event.getEventTime();
            if (et - scrollView.downTime < scrollView.tapTimeout && Math.abs(scrollView.downX - ax) < scrollView.tapSlop && Math.abs(scrollView.downY - ay) < scrollView.tapSlop) {
                final int ox = scrollView.downX, oy = scrollView.downY;
                // Reset so a third quick release doesn't fire again; downTime 0 always fails the
                // time test.
                scrollView.downX = scrollView.downY = 0;
                scrollView.downTime = 0;
                if (scrollView.listener != null && !scrollView.settling && !scrollView.selecting) {
                    // onTapDetected is called at once, onTap only on a later pass.
                    scrollView.post(new LanmeriaScrollView$1$1(this, ox, oy));
                    scrollView.listener.onTapDetected();
                }
            } else {
                scrollView.downX = ax;
                scrollView.downY = ay;
                scrollView.downTime = et;
            }
        }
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

        scrollView.gestureDetector.onTouchEvent(event);

        if (scrollView.selecting) {
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                scrollView.setSelecting(false);
                if (scrollView.listener != null) scrollView.listener.onSelectionFinished();
            }
            // Consumes events while selecting, so the drag doesn't scroll the view.
            return true;
        } else return false;
    }
    
}
