// Stand-in for Firebase Auth's sign-in result (sign-in service): the user signed in.
package com.google.firebase.auth;

public class AuthResult {
	private final FirebaseUser user;

	AuthResult(FirebaseUser user) {
		this.user = user;
	}

	public FirebaseUser getUser() {
		return user;
	}
}
