package com.lanmeria.bible.account;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.lanmeria.bible.model.AppHelper;

public class LoginFragment extends Fragment {
	LoginListener listener;

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	/**
	 * Takes the account FBActivity signed in (result 150) and closes the login.
	 */
	public void handleResult(Intent data) {
		AppHelper.setPreference("email", data.getStringExtra("email"));
		AppHelper.setPreference("userFirstName", data.getStringExtra("first"));
		AppHelper.setPreference("userLastName", data.getStringExtra("last"));
		AppHelper.setPreference("externalId", data.getStringExtra("externalId"));
		listener.closeLoginFragment(true, true);
	}
}
