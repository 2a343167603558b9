/*
 * Shows volumes as plain one-line rows holding each volume's title.
 */
package com.lanmeria.bible.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.Volume;

/**
 * The chooser's volumes by title.
 */
public class SelectProductAdapter extends ArrayAdapter<Volume> {
	public SelectProductAdapter(SelectProduct chooser, Context context, Volume[] volumes) {
		super(context, android.R.layout.simple_list_item_1, volumes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The root of simple_list_item_1 is a TextView, so the cast holds; the base call reuses
		// convertView, and the text is then replaced because the base would show the volume's
		// toString().
		TextView view = (TextView)super.getView(position, convertView, parent);
		view.setText(getItem(position).title);
		return view;
	}
}
