/*
 * Signs in with typed details or starts the Facebook flow. signIn checks the fields and runs
 * Account.signIn on the app executor. On success it starts a sync and closes the pane, and on
 * failure it shows a connection error. handleResult stores the details FBActivity returns into
 * preferences, then syncs and closes the pane at once.
 */
package com.lanmeria.bible.account;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lanmeria.bible.FBActivity;
import com.lanmeria.bible.model.Account;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.SyncManager;
import com.lanmeria.kjv2.R;

/**
 * Signs in with an email and password, or through FBActivity, whose result (150) the reader
 * hands to handleResult. Once signed in, the account is synced and the pane closes.
 */
public class LoginFragment extends Fragment {
	LoginListener listener;

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.login, container, false);
		final EditText email = (EditText)view.findViewById(R.id.email);
		final EditText password = (EditText)view.findViewById(R.id.password);

		view.findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The email is trimmed but the password is not, so spaces in a password are kept.
				signIn(email.getText().toString().trim(), password.getText().toString());
			}
		});

		view.findViewById(R.id.btnFacebook).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), FBActivity.class);
				intent.putExtra("login", "facebook");
				// The activity starts FBActivity, so request 150 returns to the activity, not to
				// this fragment.
				getActivity().startActivityForResult(intent, 150);
			}
		});
		return view;
	}

	void signIn(final String email, final String password) {
		// An email of only spaces is empty after trimming and gets the login_missing message.
		if (email.length() == 0 || password.length() == 0) {
			AppHelper.showMessage(getActivity(), getString(R.string.login_missing));
			return;
		}

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// Account.signIn blocks, so it runs on the executor. Any exception counts as a
					// failed sign-in.
					Account.signIn(email, password);
					return true;
				}
				catch (Exception e) {
					Log.d("BibleApp", "Sign-in failed - " + e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean signedIn) {
				if (signedIn) {
					// On success, sync starts before the pane closes.
					SyncManager.sync();
					listener.closeLoginFragment(true, false);
				}
				else
					AppHelper.showMessage(getActivity(), getString(R.string.error_connection));
			}
		}.executeOnExecutor(AppHelper.getExecutor());
	}

	/**
	 * Takes the account FBActivity signed in (result 150) and closes the login.
	 */
	public void handleResult(Intent data) {
		// FBActivity's extras are stored under these preference keys; AccountFragment later reads
		// "email".
		AppHelper.setPreference("email", data.getStringExtra("email"));
		AppHelper.setPreference("userFirstName", data.getStringExtra("first"));
		AppHelper.setPreference("userLastName", data.getStringExtra("last"));
		AppHelper.setPreference("externalId", data.getStringExtra("externalId"));
		SyncManager.sync();
		// Unlike the password path, this closes immediately.
		listener.closeLoginFragment(true, true);
	}
}
