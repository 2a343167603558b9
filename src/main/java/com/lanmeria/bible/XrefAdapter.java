/*
 * Shows each Reference by its display name in rows built from the given layout.
 */
package com.lanmeria.bible;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.Reference;

/**
 * The cross references of a verse, one row each ("John 1:1").
 */
public class XrefAdapter extends ArrayAdapter<Reference> {
	public XrefAdapter(Context context, int rowLayout, Reference[] references) {
		super(context, rowLayout, references);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ArrayAdapter inflates rowLayout and casts it to a TextView. The text it set is then
		// replaced by getDisplayName.
		TextView view = (TextView)super.getView(position, convertView, parent);
		view.setText(getItem(position).getDisplayName());
		return view;
	}
}
