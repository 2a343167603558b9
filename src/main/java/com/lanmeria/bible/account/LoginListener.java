/*
 * Implemented by whatever hosts the login panes; closeLoginFragment closes them.
 */
package com.lanmeria.bible.account;

public interface LoginListener {
	boolean closeLoginFragment(boolean closeAllFragments, boolean immediate);
}
