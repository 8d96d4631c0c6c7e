// Stand-in for Google sign-in's client (sign-in service): its sign-in intent opens SignInStandInActivity.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
	private final Activity activity;
	private final GoogleSignInOptions options;

	GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
		this.activity = activity;
		this.options = options;
	}

	public Intent getSignInIntent() {
		Intent intent = new Intent(activity, SignInStandInActivity.class)
				.putExtra(SignInStandInActivity.EXTRA_WANTS_EMAIL, options.email);
		if (options.serverClientId != null) intent.putExtra(SignInStandInActivity.EXTRA_CLIENT_ID, options.serverClientId);
		return intent;
	}

	/**
	 * Only forgets the remembered account and returns an already-finished task, where the real
	 * sign-out finishes asynchronously.
	 */
	public Task<Void> signOut() {
		GoogleSignIn.forgetAccount();
		return Tasks.forResult(null);
	}
}
