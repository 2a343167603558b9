/*
 * Library fragment that starts in Bible-selection mode through the inherited flag.
 */
package com.lanmeria.bible.library;

public class SelectBibleFragment extends LibraryFragment {
	public SelectBibleFragment() {
		super();
		selectBibleMode = true;
	}
}
