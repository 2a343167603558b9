package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.ReadingHistoryItem;

/**
 * One row per item, with the item's reference.
 */
public class ContentsAdapter extends ArrayAdapter<ReadingHistoryItem> {
	public ContentsAdapter(Context context, ReadingHistoryItem[] items, boolean editable, boolean history) {
		super(context, android.R.layout.simple_list_item_1, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getView(position, convertView, parent);
		view.setText(getItem(position).ref.getTitle());
		return view;
	}
}
