package com.lanmeria.bible;

import com.lanmeria.kjv2.R;

/**
 * The attribute sets the custom views read, taken from the generated R class.
 */
public final class StyleableAttrs {
	public static final int[] BoundedView = R.styleable.BoundedView;
	public static final int BoundedView_bounded_width = R.styleable.BoundedView_bounded_width;
	public static final int BoundedView_bounded_height = R.styleable.BoundedView_bounded_height;
}
