// Stand-in for Facebook login's callback manager (sign-in service): turns LoginStandInActivity's result into
// onSuccess, onCancel or onError of the registered login callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;
import com.facebook.login.LoginStandInActivity;

public class CallbackManager {
	private FacebookCallback<LoginResult> loginCallback;

	private CallbackManager() {
	}

	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	/** Called by LoginManager.registerCallback. */
	public void registerLoginCallback(FacebookCallback<LoginResult> callback) {
		loginCallback = callback;
	}

	/** True when the result was a login's (its request code) and went to the login callback. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != FacebookSdk.getCallbackRequestCodeOffset() || loginCallback == null) return false;
		String error = data == null ? null : data.getStringExtra(LoginStandInActivity.EXTRA_ERROR);
		String token = data == null ? null : data.getStringExtra(LoginStandInActivity.EXTRA_TOKEN);
		if (error != null) {
			loginCallback.onError(new FacebookException(error));
		} else if (resultCode == Activity.RESULT_OK && token != null) {
			loginCallback.onSuccess(new LoginResult(new AccessToken(token)));
		} else {
			loginCallback.onCancel();
		}
		return true;
	}
}
