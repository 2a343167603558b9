/*
 * Shows the signed-in email with Sign Out and Close buttons. Both buttons close the login pane
 * through a LoginListener that must be set first.
 */
package com.lanmeria.bible.account;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmeria.bible.model.Account;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

/**
 * The signed-in account. Back leaves it open (see MainActivity.closeLoginFragment), so it has a
 * Close button beside Sign Out.
 */
public class AccountFragment extends Fragment {
	/**
	 * setListener must run before a button is tapped, or the click handlers call a null listener.
	 */
	LoginListener listener;

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account, container, false);
		((TextView)view.findViewById(R.id.txtAccount)).setText(getString(R.string.account_signed_in, AppHelper.getStringPref("email")));

		view.findViewById(R.id.btnSignOut).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is reset before closing, so the pane closes on a signed-out state.
				Account.reset();
				// Both buttons close all login fragments without the immediate flag.
				listener.closeLoginFragment(true, false);
			}
		});

		view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.closeLoginFragment(true, false);
			}
		});
		return view;
	}
}
