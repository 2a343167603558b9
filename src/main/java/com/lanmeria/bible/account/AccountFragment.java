package com.lanmeria.bible.account;

import android.support.v4.app.Fragment;

public class AccountFragment extends Fragment {
	LoginListener listener;

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}
}
