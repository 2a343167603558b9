package com.lanmeria.bible;

import android.view.GestureDetector;

/**
 * Gestures on ImageResourceActivity's picture that come before its own pan and zoom; they come
 * with the study content issue.
 */
public class ImageGestureListener extends GestureDetector.SimpleOnGestureListener {
	ImageResourceActivity activity;

	public ImageGestureListener(ImageResourceActivity activity) {
		this.activity = activity;
	}
}
