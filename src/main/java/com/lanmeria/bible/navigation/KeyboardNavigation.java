package com.lanmeria.bible.navigation;

import android.support.v4.app.Fragment;

public class KeyboardNavigation extends Fragment {
	NavigationListener listener;

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}
}
