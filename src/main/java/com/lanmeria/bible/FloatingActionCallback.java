/*
 * Does the same forwarding as ActionCallback, but as ActionMode.Callback2 so the menu can float.
 * onGetContentRect keeps Callback2's default, which is the whole view's bounds.
 */
package com.lanmeria.bible;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The floating text selection mode (API 23 and up) of a LinkView, with the LinkView's own menu.
 */
public class FloatingActionCallback extends ActionMode.Callback2 {
	LinkView view;

	public FloatingActionCallback(LinkView view) {
		this.view = view;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return view.inflateActionMenu(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false means the menu is not changed before each showing.
		return false;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return view.handleActionItem(mode, item);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		view.clearActionMode(mode);
	}
}
