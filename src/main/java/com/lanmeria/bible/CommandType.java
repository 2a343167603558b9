/*
 * Kinds of script a ScriptCommand carries. QT_NOTHING is its default.
 */
package com.lanmeria.bible;

public enum CommandType {
	QT_NOTHING,
	QT_COPY,
	QT_SHARE,
	QT_SEARCH,
	QT_GET_LINK_PRESS,
	QT_CURRENT_VERSE
}
