/*
 * A ViewPager of chapter pages that reports each newly selected page's reference to a
 * PageListener. It also stores that reference as the app's current reference, records navigation
 * history and reloads stale pages. Pages are found among the laid-out children either by an
 * Integer tag holding their position or by comparing references. goToReference clears
 * recordNextSelect so the selection its own jump causes is not recorded as a navigation step.
 * Turning paging off makes the pager ignore touches.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Reference;

public class ChapterPager extends ViewPager {
	PageListener listener = null;
	int state = 0;
	boolean pagingEnabled = true;
	boolean recordNextSelect = true;

	public ChapterPager( Context context, AttributeSet attrs ) {
		super( context, attrs );

		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected( int index ) {
				// The selected position may have no laid-out child yet. In that case only the
				// adapter's reference is reported, and the current reference, history and reload
				// steps are skipped.
				final ChapterPage page = findPageByTag( index );
				if ( page != null ) {
					listener.onReferenceSelected( page.getReference() );

				    // A swipe records one navigation step. A selection caused by goToReference
				    // finds the flag cleared, records nothing and sets the flag again.
				    if ( recordNextSelect ) {
                        AppHelper.recordNavigation(1, 0);
                    }
                    else {
                        recordNextSelect = true;
                    }

					AppHelper.setCurrentReference( page.getReference() );
					listener.updateLocation( page.getReference() );
					listener.updateBackButton();

					// The listener hears about the reload before the page reloads, so it can react
					// before the content changes.
					if ( page.needsReload() ) {
						if ( listener != null )
							listener.onPageReload( page.getReference() );

						page.reload();
					}
				}
				else {
					Reference ref = ((ChapterAdapter)getAdapter()).getReference( index );
					listener.onReferenceSelected( ref );
				}
			}

			@Override
			public void onPageScrolled( int position, float offset, int positionOffsetPixels ) { }

			@Override
			public void onPageScrollStateChanged(int state ) {
				// Kept so getState can tell callers whether the pager is idle, dragging or
				// settling.
				ChapterPager.this.state = state;

				switch (state) {
				case ViewPager.SCROLL_STATE_IDLE:
					// once scrolling has settled, let every page know
					postDelayed( new Runnable() {
						@Override
						public void run() {
							for ( int i=0; i < getChildCount(); i++ ) {
								ChapterPage page = (ChapterPage) getChildAt(i);
								page.onScrollIdle();
							}
						}
					}, 250 );
					break;
				}
			}
		});
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev ) {
		// When paging is off, both hooks return false, so the pager neither consumes nor
		// intercepts drags and they go elsewhere.
		return (pagingEnabled) ? super.onTouchEvent(ev) : false;
    }

	@Override
	public boolean onInterceptTouchEvent( MotionEvent ev ) {
		return (pagingEnabled) ? super.onInterceptTouchEvent(ev) : false;
	}

	public void setPagingEnabled( boolean b ) {
		pagingEnabled = b;
	}

	public int getState() {
		return state;
	}

	/**
	 * Every child's tag must hold an Integer position. A child with a null tag would throw here
	 * when unboxed.
	 */
	final ChapterPage findPageByTag( int position ) {
		for ( int i=0; i < getChildCount(); i++ ) {
			ChapterPage page = (ChapterPage) getChildAt(i);
			if ( ((Integer)page.getTag()).intValue() == position )
				return page;
		}

		return null;
	}

	public PageListener getListener() {
		return listener;
	}

	public void setListener( PageListener l ) {
		listener = l;
	}

	/**
	 * Returns the child whose reference compares equal to the app-wide current reference, or null
	 * when that chapter is not among the laid-out children.
	 */
	public ChapterPage getCurrentPage() {
		for ( int i=0; i < getChildCount(); i++ ) {
			ChapterPage page = (ChapterPage) getChildAt(i);
			if ( page.getReference().compareWith( AppHelper.getCurrentReference() ) == 0 )
				return page;
		}

		return null;
	}

	public void goToReference( Reference ref, boolean smooth ) {
		recordNextSelect = false;

		ChapterAdapter adapter = (ChapterAdapter)getAdapter();
		if ( adapter != null )
			setCurrentItem( adapter.getPosition(ref, smooth) );

		// The selection this jump causes is dispatched inside setCurrentItem. A jump to the page
		// already selected causes none, and one made before the pages are laid out finds no
		// page, so neither restores the flag there.
		recordNextSelect = true;
	}

	public void refreshPages() {
		for ( int i=0; i < getChildCount(); i++ ) {
			ChapterPage page = (ChapterPage) getChildAt(i);
			page.refreshAnnotations();
		}
	}

	public void clearSelection() {
		for ( int i=0; i < getChildCount(); i++ ) {
			ChapterPage page = (ChapterPage) getChildAt(i);
			page.deselectAll();
		}
	}
}
