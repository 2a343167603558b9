/*
 * Caps a LinearLayout's measured width and height at optional pixel bounds read from layout
 * attributes. onMeasure shrinks an incoming measure spec's size to the bound and keeps the
 * parent's mode, then lets LinearLayout measure as usual.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.lanmeria.kjv2.R;

public class BoundedLinearLayout extends LinearLayout {
	private final int maxWidth;
	private final int maxHeight;

	/**
	 * Built in code, the layout has no bounds, so it measures exactly like a plain LinearLayout.
	 */
	public BoundedLinearLayout( Context context ) {
		super( context );
		maxWidth  = 0;
		maxHeight = 0;
	}

	public BoundedLinearLayout( Context context, AttributeSet attrs ) {
		super( context, attrs );

        // A missing attribute reads as 0, which means no bound.
        TypedArray a = getContext().obtainStyledAttributes( attrs, R.styleable.BoundedView );
        maxWidth = a.getDimensionPixelSize( R.styleable.BoundedView_bounded_width, 0 );
        maxHeight = a.getDimensionPixelSize( R.styleable.BoundedView_bounded_height, 0 );
        a.recycle();
    }

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		int specWidth  = MeasureSpec.getSize(widthMeasureSpec);
		int specHeight = MeasureSpec.getSize(heightMeasureSpec);

		// The bound only ever shrinks a spec. For example, a 300px bound turns an AT_MOST 800px
		// spec into AT_MOST 300px, but leaves a 200px spec alone. An UNSPECIFIED spec of size 0
		// also fails the comparison and is not bounded.
		if ( maxWidth > 0 && maxWidth < specWidth ) {
            int specMode = MeasureSpec.getMode(widthMeasureSpec);
			widthMeasureSpec = MeasureSpec.makeMeasureSpec( maxWidth, specMode );
        }

		if ( maxHeight > 0 && maxHeight < specHeight ) {
            int specMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec( maxHeight, specMode );
        }

		super.onMeasure( widthMeasureSpec, heightMeasureSpec );
	}
}
