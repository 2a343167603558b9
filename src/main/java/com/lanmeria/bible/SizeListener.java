/*
 * Callback contract for a layout that reports inflation and width changes.
 */
package com.lanmeria.bible;

/**
 * Told by FrameLayoutNotifier once its layout is inflated and whenever its width changes.
 */
public interface SizeListener {
	void onLayoutInflated();
	void onWidthChanged(int width);
}
