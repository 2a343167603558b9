package com.lanmeria.bible.navigation;

import android.support.v4.app.Fragment;

public class WheelNavigation extends Fragment {
	NavigationListener listener;

	public void setListener(NavigationListener listener) {
		this.listener = listener;
	}
}
