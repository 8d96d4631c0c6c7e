// Stand-in for Facebook's login screen (sign-in service): answers at once with the user, token or error it is
// given, from its launching intent's extras or else -Dfacebook.login.userId, .email and .error, and finishes.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.SignInStandInActivity;

import java.util.ArrayList;

public class LoginStandInActivity extends Activity {
	public static final String EXTRA_USER_ID = "userId";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_TOKEN = "token";
	public static final String EXTRA_EXPIRES_AT = "expiresAt";
	public static final String EXTRA_ERROR = "error";
	static final String EXTRA_PERMISSIONS = "permissions";
	private static final long SIXTY_DAYS = 60L * 24 * 3600 * 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String error = given(in, EXTRA_ERROR);
		String userId = given(in, EXTRA_USER_ID);
		if (error != null) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_ERROR, error));
		} else if (userId == null) {
			setResult(RESULT_CANCELED);
		} else {
			String token = in.getStringExtra(EXTRA_TOKEN);
			if (token == null) {
				// The email reaches the token only when the login asked for the "email" permission.
				ArrayList<String> permissions = in.getStringArrayListExtra(EXTRA_PERMISSIONS);
				String email = permissions != null && permissions.contains("email") ? given(in, EXTRA_EMAIL) : null;
				token = SignInStandInActivity.idToken(userId, email, in.getLongExtra(EXTRA_EXPIRES_AT, System.currentTimeMillis() + SIXTY_DAYS));
			}
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token));
		}
		finish();
	}

	private static String given(Intent in, String key) {
		String value = in.getStringExtra(key);
		return value != null ? value : System.getProperty("facebook.login." + key);
	}
}
