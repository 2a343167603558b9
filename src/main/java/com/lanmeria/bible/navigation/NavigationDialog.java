/*
 * Lists the four navigators; a tap stores position + 1 as navtype, so the list order must match
 * the numbers the navigators read, then the dialog closes and asks the listener to reopen
 * navigation.
 */
package com.lanmeria.bible.navigation;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;

/**
 * Chooses the navigator: the choice is saved as navtype (1 wheel, 2 three taps, 3 two taps,
 * 4 keyboard) and the navigation opens again with it.
 */
public class NavigationDialog extends Dialog {
	public NavigationDialog(Context context, final NavigationListener listener) {
		super(context);
		setTitle("Navigation");

		ListView list = new ListView(context);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "Wheel", "Three taps", "Two taps", "Keyboard" }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppHelper.setIntPref("navtype", position + 1);
				dismiss();
				// The view argument is null because no view of the navigation was tapped; the
				// reopening relies on the navtype just saved.
				listener.onClickNav(null);
			}
		});
		setContentView(list);
	}
}
