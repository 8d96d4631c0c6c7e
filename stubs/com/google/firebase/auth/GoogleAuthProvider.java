// Stand-in for Firebase Auth's Google provider (sign-in service): wraps a Google ID token.
package com.google.firebase.auth;

public class GoogleAuthProvider {
	private GoogleAuthProvider() {
	}

	public static AuthCredential getCredential(String idToken, String accessToken) {
		return new AuthCredential("google.com", idToken);
	}
}
