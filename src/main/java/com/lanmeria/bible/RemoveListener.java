package com.lanmeria.bible;

/**
 * Set on a DragNDropListView; the list holds it for a row dragged off the list.
 */
public interface RemoveListener {
}
