// Stand-in for Firebase Auth's user (sign-in service): one in-memory account.
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseUser {
	private final String uid;
	String email;
	String password;
	final Set<String> methods = new LinkedHashSet<>();
	private String displayName;
	private Uri photoUrl;

	FirebaseUser(String uid, String email) {
		this.uid = uid;
		this.email = email;
	}

	public String getUid() {
		return uid;
	}

	public String getEmail() {
		return email;
	}

	public Uri getPhotoUrl() {
		return photoUrl;
	}

	public Task<Void> updateEmail(String email) {
		return FirebaseAuth.getInstance().changeEmail(this, email);
	}

	/**
	 * Applies the change at once and returns a finished task, unlike Firebase, which sends it to
	 * the server first.
	 */
	public Task<Void> updateProfile(UserProfileChangeRequest request) {
		if (request.displayName != null) displayName = request.displayName;
		if (request.photoUri != null) photoUrl = request.photoUri;
		return Tasks.forResult(null);
	}
}
