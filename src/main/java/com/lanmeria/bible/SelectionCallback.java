/*
 * Action mode callback for a chapter page's word menu. The page builds the menu, handles its items
 * with this callback's command, and clears its mode when the mode ends.
 */
package com.lanmeria.bible;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import com.lanmeria.kjv2.R;

/**
 * The word action menu of a chapter page. command is the word lookup that opened it; its link,
 * if any, decides which link items the menu offers.
 */
class SelectionCallback implements ActionMode.Callback {
	final StudyModeChapter chapter;
	final PendingSelection command;

	SelectionCallback(StudyModeChapter chapter, PendingSelection command) {
		this.chapter = chapter;
		this.command = command;
	}

	@Override
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		return chapter.createActionMenu(mode, menu);
	}

	@Override
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		// The link items act on command.link: "Link" opens an ":http" link, cross references and
		// Strong's read an ":xref" link.
		boolean hasLink = command.link != null;
		// For example, a link ending in ":xref" hides Link but shows cross references and
		// Strong's. With no link, all three are hidden.
		menu.findItem(R.id.select_action_menu_link).setVisible(hasLink && command.link.endsWith(":http"));
		menu.findItem(R.id.select_action_menu_crossreference).setVisible(hasLink);
		menu.findItem(R.id.select_action_menu_strongs).setVisible(hasLink);
		// Returning true tells the framework the menu was changed.
		return true;
	}

	@Override
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return chapter.onActionItem(mode, item, command);
	}

	@Override
	public void onDestroyActionMode(ActionMode mode) {
		chapter.clearActionMode(mode);
	}
}
