package com.lanmeria.bible;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.lanmeria.bible.model.Reference;

/**
 * The cross references of a verse, one row each.
 */
public class XrefAdapter extends ArrayAdapter<Reference> {
	public XrefAdapter(Context context, int rowLayout, Reference[] references) {
		super(context, rowLayout, references);
	}
}
