/*
 * A SimpleOnGestureListener with no overrides, so every callback keeps the library default of
 * consuming nothing.
 */
package com.lanmeria.bible;

import android.view.GestureDetector;

/**
 * Gestures on ImageResourceActivity's picture that come before its own pan and zoom. It takes
 * none of them, so every touch pans or zooms the picture.
 */
public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
	public ImageGestureListener(ImageResourceActivity activity) {
	}
}
