/*
 * Told that the row at index from was dropped at index to.
 */
package com.lanmeria.bible;

import android.widget.ListView;

public interface DropListener {
	void onDrop( ListView list, int from, int to );
}
