/*
 * Lists bookmark folders by name, both in the closed view and in the drop-down, on the stock
 * one-line layout.
 */
package com.lanmeria.bible.mycontent;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lanmeria.bible.model.Folder;

/**
 * Bookmark folders by name; parentId is the folder they are listed under (0 for the root).
 */
public class FolderAdapter extends ArrayAdapter<Folder> {
	public FolderAdapter(Context context, int parentId, Folder[] folders) {
		super(context, android.R.layout.simple_list_item_1, folders);
		setDropDownViewResource(android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getView(position, convertView, parent);
		// The base adapter fills the row with the item's toString; the folder name is written over
		// it.
		view.setText(getItem(position).name);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView)super.getDropDownView(position, convertView, parent);
		view.setText(getItem(position).name);
		return view;
	}
}
