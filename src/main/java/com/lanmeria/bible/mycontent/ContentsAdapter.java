/*
 * Draws each ReadingHistoryItem as a single text row on the stock one-line layout, choosing the
 * label from whether it is a heading and which list it serves, with colours that follow night
 * mode.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.ReadingHistoryItem;
import com.lanmeria.kjv2.R;

/**
 * One row per item: in the history its chapter; in My Content its verse over its text, or a
 * heading in bold. Editable lists show the drag handle on bookmarks.
 */
public class ContentsAdapter extends ArrayAdapter<ReadingHistoryItem> {
	boolean editable;
	boolean history;

	public ContentsAdapter(Context context, ReadingHistoryItem[] items, boolean editable, boolean history) {
		super(context, android.R.layout.simple_list_item_1, items);
		this.editable = editable;
		this.history = history;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getView(position, convertView, parent);
		ReadingHistoryItem item = getItem(position);
		// Headings show their text alone; a history row shows only the chapter title; a My Content
		// row shows the display name, a line break, then the note, bookmark title or verse text.
		view.setText(item.ref == null ? item.text : history ? item.ref.getTitle() : item.ref.getDisplayName() + "\n" + item.text);
		view.setTypeface(null, item.ref == null ? Typeface.BOLD : Typeface.NORMAL);
		// Set on every call because rows are recycled and night mode can change while the list is
		// shown.
		view.setTextColor(AppHelper.getBoolPref("night_mode") ? 0xFFE7E7E7 : 0xFF000000);
		// Passing 0 clears the drawable, so a recycled row that once showed a handle loses it.
		view.setCompoundDrawablesWithIntrinsicBounds(0, 0, editable && item.item instanceof Bookmark ? R.drawable.drag_handle : 0, 0);
		return view;
	}
}
