/*
 * Callbacks the navigators and the navigator chooser use to load a reference, close or reopen
 * navigation, and open search.
 */
package com.lanmeria.bible.navigation;

import android.app.Dialog;
import android.view.View;

import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volume;

public interface NavigationListener {
	void loadReferenceSafely(Reference ref);

	boolean dismissNavigation(boolean animated, boolean addShroud);

	void onClickNav(View v);

	void showSearch(String text, Dialog bookDialog, Volume volume);
}
