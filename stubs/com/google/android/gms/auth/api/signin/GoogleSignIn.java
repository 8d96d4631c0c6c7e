// Stand-in for Google sign-in (sign-in service): remembers the last signed-in account and the Fit grants
// recorded by SignInStandInActivity, in memory for this process.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
	private static final String DEFAULT_ACCOUNT = "<<default account>>";
	private static final Set<String> grants = new HashSet<>();
	private static GoogleSignInAccount lastAccount;

	private GoogleSignIn() {
	}

	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient(activity, options);
	}

	public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
		return lastAccount;
	}

	/** Reads the account from a sign-in result; one without an account id is a cancelled sign-in. */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		String id = data == null ? null : data.getStringExtra(SignInStandInActivity.EXTRA_ID);
		if (id == null) return Tasks.forException(new ApiException(12501, "The sign-in was cancelled."));
		GoogleSignInAccount account = new GoogleSignInAccount(id, data.getStringExtra(SignInStandInActivity.EXTRA_ID_TOKEN),
				data.getLongExtra(SignInStandInActivity.EXTRA_EXPIRES_AT, System.currentTimeMillis() + SignInStandInActivity.HOUR));
		synchronized (GoogleSignIn.class) {
			lastAccount = account;
		}
		return Tasks.forResult(account);
	}

	/** The account that holds grants made while no one is signed in. */
	public static GoogleSignInAccount getAccountForExtension(Context context, GoogleSignInOptionsExtension extension) {
		return new GoogleSignInAccount(DEFAULT_ACCOUNT, null, Long.MAX_VALUE);
	}

	public static synchronized boolean hasPermissions(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
		return account != null && grants.contains(grantKey(account, extension));
	}

	/** Asks for the extension's access; SignInStandInActivity records the grant when it answers yes. */
	public static void requestPermissions(Activity activity, int requestCode, GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
		// An action of its own keeps this request's intent apart from a sign-in request's.
		Intent intent = new Intent(activity, SignInStandInActivity.class).setAction("grant")
				.putExtra(SignInStandInActivity.EXTRA_GRANT_FOR, grantKey(account, extension));
		activity.startActivityForResult(intent, requestCode);
	}

	static synchronized void grant(String grantKey) {
		grants.add(grantKey);
	}

	static synchronized void forgetAccount() {
		lastAccount = null;
	}

	private static String grantKey(GoogleSignInAccount account, GoogleSignInOptionsExtension extension) {
		return account.id + " " + extension.getClass().getName();
	}
}
