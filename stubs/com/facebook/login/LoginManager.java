// Stand-in for the Facebook SDK's LoginManager (sign-in service; not rebuilt). See README.
// A login answers "cancelled", unless a test's own call to answerWith gives the result.
package com.facebook.login;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
	private static final LoginManager instance = new LoginManager();
	private static LoginResult answer;

	private FacebookCallback<LoginResult> callback;

	public static LoginManager getInstance() {
		return instance;
	}

	public static void answerWith(LoginResult result) {
		answer = result;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		this.callback = callback;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		logIn();
	}

	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		logIn();
	}

	@SuppressWarnings("unchecked")
	private void logIn() {
		if (callback == null)
			return;
		if (answer == null)
			callback.onCancel();
		else
			callback.onSuccess(answer);
	}

	public void logOut() {
		answer = null;
	}
}
