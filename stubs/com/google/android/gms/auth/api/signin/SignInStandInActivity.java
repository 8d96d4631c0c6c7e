// Stand-in for Google's sign-in and consent screens (sign-in service): answers at once with the account or the
// grant it is given, from its launching intent's extras or else -Dgoogle.signin.id, .email and .grant, and finishes.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class SignInStandInActivity extends Activity {
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_EMAIL = "email";
	public static final String EXTRA_ID_TOKEN = "idToken";
	public static final String EXTRA_EXPIRES_AT = "expiresAt";
	public static final String EXTRA_GRANT = "grant";
	static final String EXTRA_CLIENT_ID = "serverClientId";
	static final String EXTRA_WANTS_EMAIL = "wantsEmail";
	static final String EXTRA_GRANT_FOR = "grantFor";
	static final long HOUR = 3600 * 1000L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent in = getIntent();
		String grantFor = in.getStringExtra(EXTRA_GRANT_FOR);
		if (grantFor != null) {
			// A consent request: the grant is recorded only when the answer is yes.
			boolean yes = in.hasExtra(EXTRA_GRANT) ? in.getBooleanExtra(EXTRA_GRANT, false) : Boolean.getBoolean("google.signin.grant");
			if (yes) GoogleSignIn.grant(grantFor);
			setResult(yes ? RESULT_OK : RESULT_CANCELED);
		} else {
			String email = given(in, EXTRA_EMAIL);
			String id = given(in, EXTRA_ID);
			if (id == null) id = email;
			if (id == null) {
				setResult(RESULT_CANCELED);
			} else {
				long expiresAt = in.getLongExtra(EXTRA_EXPIRES_AT, System.currentTimeMillis() + HOUR);
				String idToken = in.getStringExtra(EXTRA_ID_TOKEN);
				// An ID token comes only when the options asked for one, and holds the email only when it was asked for.
				if (idToken == null && in.hasExtra(EXTRA_CLIENT_ID)) {
					idToken = idToken(id, in.getBooleanExtra(EXTRA_WANTS_EMAIL, false) ? email : null, expiresAt);
				}
				setResult(RESULT_OK, new Intent().putExtra(EXTRA_ID, id).putExtra(EXTRA_ID_TOKEN, idToken)
						.putExtra(EXTRA_EXPIRES_AT, expiresAt));
			}
		}
		finish();
	}

	private static String given(Intent in, String key) {
		String value = in.getStringExtra(key);
		return value != null ? value : System.getProperty("google.signin." + key);
	}

	/** An unsigned token whose middle part holds the claims sub, email and exp (seconds). */
	public static String idToken(String id, String email, long expiresAt) {
		try {
			JSONObject claims = new JSONObject().put("sub", id).put("exp", expiresAt / 1000);
			if (email != null) claims.put("email", email);
			Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
			return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
					+ b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8)) + ".";
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
