package com.lanmeria.bible;

import com.lanmeria.kjv2.R;

/**
 * The attribute sets the custom views read, taken from the generated R class.
 */
public final class StyleableAttrs {
	public static final int[] BoundedView = R.styleable.BoundedView;
}
