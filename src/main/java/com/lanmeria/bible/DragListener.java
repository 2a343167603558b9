/*
 * Callbacks for dragging a list row: start, each move with x, y and the list, and stop.
 */
package com.lanmeria.bible;

import android.view.View;
import android.widget.ListView;

public interface DragListener {
	void onDragStart( View itemView );
	void onDragMove( int x, int y, ListView list );
	void onDragStop( View itemView );
}
