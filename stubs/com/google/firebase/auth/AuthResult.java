// Stand-in for Firebase Auth's sign-in result (sign-in service): a sign-in that went through.
package com.google.firebase.auth;

public class AuthResult {
	AuthResult() {
	}
}
