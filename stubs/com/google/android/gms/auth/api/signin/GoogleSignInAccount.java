// Stand-in for Google sign-in's account (sign-in service): an account id, its ID token and when it expires.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
	final String id;
	private final String idToken;
	private final long expiresAt;

	GoogleSignInAccount(String id, String idToken, long expiresAt) {
		this.id = id;
		this.idToken = idToken;
		this.expiresAt = expiresAt;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() >= expiresAt;
	}

	public String getIdToken() {
		return idToken;
	}
}
