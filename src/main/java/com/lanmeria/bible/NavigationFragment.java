/*
 * Fragment that only stores the ReadingPosition given to setPosition, with no view or behaviour of
 * its own.
 */
package com.lanmeria.bible;

import android.support.v4.app.Fragment;

import com.lanmeria.bible.model.ReadingPosition;

/**
 * Navigates within a resource or devotional volume, starting at a position in it. Nothing opens
 * it (MainActivity.openNavigationFragment has no caller), so it holds only what that method sets.
 */
public class NavigationFragment extends Fragment {
	ReadingPosition position;

	public void setPosition(ReadingPosition position) {
		this.position = position;
	}
}
