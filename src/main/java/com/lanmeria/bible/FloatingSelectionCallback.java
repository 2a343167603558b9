/*
 * Wraps a SelectionCallback built for the same page and command and passes every menu call to it.
 * The only thing it adds is onGetContentRect, which puts the floating toolbar at the pressed
 * point.
 */
package com.lanmeria.bible;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The word action menu as a floating toolbar (API 23), over the pressed word. It acts as
 * SelectionCallback does.
 */
@TargetApi(Build.VERSION_CODES.M)
class FloatingSelectionCallback extends ActionMode.Callback2 {
	final StudyModeChapter chapter;
	final PendingSelection command;
	final SelectionCallback callback;

	FloatingSelectionCallback(StudyModeChapter chapter, PendingSelection command) {
		this.chapter = chapter;
		this.command = command;
		callback = new SelectionCallback(chapter, command);
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return callback.onCreateActionMode(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return callback.onPrepareActionMode(mode, menu);
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return callback.onActionItemClicked(mode, item);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		callback.onDestroyActionMode(mode);
	}

	@Override
	public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
		// command.x and y are px in the pane's content; the pane's scroll is taken off (the page
		// asks again on every scroll) and its place in the window added.
		LanmeriaScrollView pane = command.split? chapter.scrollViewSplit : chapter.scrollView;
		int[] location = new int[2];
		pane.getLocationInWindow(location);
		int x = location[0] + command.x;
		int y = location[1] + command.y - pane.getScrollY();
		// The rect is an empty point. For example, a pane at window (0, 200), a command at (50,
		// 900) and scrollY 600 give the point (50, 500).
		outRect.set(x, y, x, y);
	}
}
