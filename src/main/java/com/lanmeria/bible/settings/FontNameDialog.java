/*
 * Offers font names in a list; names and values are parallel arrays, so the tapped position picks
 * the stored value.
 */
package com.lanmeria.bible.settings;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;

/**
 * Lists the font names; the chosen one's value is saved as fontname.
 */
public class FontNameDialog extends Dialog {
	public FontNameDialog(Context context, String[] names, final String[] values) {
		super(context);
		setTitle("Font");

		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// values must have an entry for every name; the choice is stored and the dialog
				// closes at once, with no confirm step.
				AppHelper.setPreference("fontname", values[position]);
				dismiss();
			}
		});
		setContentView(list);
	}
}
