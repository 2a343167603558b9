/*
 * A list view whose rows can be dragged by a handle strip at the right edge and dropped at another
 * position. A touch-down in the strip starts a drag: a bitmap copy of the row appears in a
 * floating window that follows the finger, and the DragListener hears start, move and stop. On
 * release the image is removed and the DropListener gets the start and drop positions. Touches
 * outside a drag get normal ListView handling.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;

public class DragNDropListView extends ListView {
	/**
	 * Stays true from a handle touch-down until the next event that is not a move. While it is
	 * set, every event bypasses ListView scrolling.
	 */
	boolean dragging;
	int startPosition;
	int dropPosition;
	int dragOffset;

	ImageView dragView;
	boolean draggable = false;
	DropListener dropListener;
	RemoveListener removeListener;
	DragListener dragListener;

	public DragNDropListView( Context context, AttributeSet attrs ) {
		super( context, attrs );
	}

	public void setDraggable( boolean b ) {
		draggable = b;
	}

	public void setDropListener( DropListener l ) {
		dropListener = l;
	}

	public void setRemoveListener( RemoveListener l ) {
		removeListener = l;
	}

	public void setDragListener( DragListener l ) {
		dragListener = l;
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		boolean handled = true;

		final int action = ev.getAction();
		final int x = (int)ev.getX();
		final int y = (int)ev.getY();
		// The handle is the rightmost 60 dp. For example, where 60 dp is 120px, a 720px-wide list
		// starts drags only for x above 600.
		final int handleTapSize = AppHelper.dpToPx( 60 );

		if ( draggable && action == MotionEvent.ACTION_DOWN && x > getWidth() - handleTapSize )
			dragging = true;

		if ( dragging ) {
			int dragViewX = 0;
			// Sets the floating image's x position: 0 on phones, 75 dp in from the right edge in
			// tablet landscape, and 30 dp in tablet portrait.
			if ( AppHelper.isTablet() ) {
				if ( AppHelper.isLandscape() )
					dragViewX = getWidth() - AppHelper.dpToPx( 75 );
				else
					dragViewX = AppHelper.dpToPx( 30 );
			}

			switch ( action ) {
			case MotionEvent.ACTION_DOWN:
				startPosition = pointToPosition( x, y );
				
				if ( startPosition != INVALID_POSITION ) {
					// Children are indexed from the first visible row, so subtracting
					// getFirstVisiblePosition turns an adapter position into a child index.
					final int listItemIndex = startPosition - getFirstVisiblePosition();
					dragOffset = y - getChildAt( listItemIndex ).getTop();
					// Subtracting the list's screen offset (rawY - y) makes y - dragOffset equal
					// the row's top on screen. For example, with a row top of 100, touch y 130 and
					// the list at screen y 200 (rawY 330), dragOffset is 30 - 200 = -170 and the
					// image sits at 300. It then keeps the same grab point as the finger moves.
					dragOffset -= ((int)ev.getRawY()) - y;

					startDrag( listItemIndex, y );
					moveDragView( dragViewX, y );
				}
				break;
			// ACTION_UP, and any action other than DOWN or MOVE (such as CANCEL), ends the drag.
			// Labels are matched by value, so MOVE still reaches its own case despite following
			// default. A drop is reported only when both positions fall on rows.
			case MotionEvent.ACTION_UP:
			default:
				dragging = false;
				dropPosition = pointToPosition(x, y);
				final int listItemIndex = startPosition - getFirstVisiblePosition();
				stopDrag(listItemIndex);
				
				if ( dropListener != null && startPosition != INVALID_POSITION && dropPosition != INVALID_POSITION )
					dropListener.onDrop( this, startPosition, dropPosition );
				break;
			case MotionEvent.ACTION_MOVE:
				moveDragView( dragViewX, y );
				break;
			}
		}
		else
			handled = super.onTouchEvent( ev );

		return handled;
	}

	private void moveDragView( int x, int y ) {
		if ( dragView != null ) {
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams)dragView.getLayoutParams();

			lp.x = x;
			lp.y = y - dragOffset;

			WindowManager wm = (WindowManager)getContext().getSystemService( Context.WINDOW_SERVICE );
			wm.updateViewLayout( dragView, lp );

			if ( dragListener != null )
				dragListener.onDragMove( x, y, null );
		}
	}

	private void startDrag( int listItemIndex, int y ) {
		// Removes any leftover floating image first, so only one exists at a time.
		stopDrag(listItemIndex);

		View item = getChildAt( listItemIndex );
		if ( item != null ) {
			item.setDrawingCacheEnabled( true );
			if ( dragListener != null ) dragListener.onDragStart(item);

			// Create a copy of the drawing cache so that it does not get recycled
			// by the framework when the list tries to clean up memory
			Bitmap bitmap = Bitmap.createBitmap( item.getDrawingCache() );

			WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			lp.gravity = Gravity.TOP;
			lp.x = 0;
			lp.y = y - dragOffset;
            lp.height = LayoutParams.WRAP_CONTENT;
            lp.width = LayoutParams.WRAP_CONTENT;
			// The floating window takes neither focus nor touches, so events keep reaching the
			// list. It may extend past screen limits and keeps the screen on during the drag.
			lp.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
					| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
			lp.format = PixelFormat.TRANSLUCENT;
			lp.windowAnimations = 0;

			Context context = getContext();
			ImageView v = new ImageView(context);
			v.setImageBitmap( bitmap );    

			WindowManager wm = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
			wm.addView( v, lp );
			dragView = v;
		}
	}

	private void stopDrag( int listItemIndex ) {
		// Does nothing when no drag image is showing, so repeated calls have no effect.
		if ( dragView != null ) {
			if ( dragListener != null )
				dragListener.onDragStop( getChildAt(listItemIndex) );

			dragView.setVisibility( GONE );

			WindowManager wm = (WindowManager)getContext().getSystemService( Context.WINDOW_SERVICE );
			wm.removeView( dragView );
			dragView.setImageDrawable( null );
			dragView = null;
		}
	}
}
