/*
 * Keeps a ReadingPosition, the layout params for its view and the view itself together, until the
 * page places them.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.FrameLayout;

import com.lanmeria.bible.model.ReadingPosition;

/**
 * A thumbnail waiting to be placed on a chapter's highlight layer: the page makes room for it at
 * resource.verse, then the view goes where the page says.
 */
class PendingResource {
	ReadingPosition resource;
	FrameLayout.LayoutParams layoutParams;
	View view;
}
