/*
 * Forwards a LinkView's action mode callbacks to the view. The view inflates the menu, handles
 * item clicks and clears its mode when the mode ends.
 */
package com.lanmeria.bible;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The text selection mode of a LinkView, with the LinkView's own menu.
 */
public class ActionCallback implements ActionMode.Callback {
	LinkView view;

	public ActionCallback(LinkView view) {
		this.view = view;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return view.inflateActionMenu(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// Returning false tells the framework the menu was not changed after it was created.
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
