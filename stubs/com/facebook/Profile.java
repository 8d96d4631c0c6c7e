// Stand-in for Facebook login's profile (sign-in service): the user logged in, until logout.
package com.facebook;

public class Profile {
	private static Profile currentProfile;
	private final String id;

	Profile(String id) {
		this.id = id;
	}

	public static synchronized Profile getCurrentProfile() {
		return currentProfile;
	}

	public static synchronized void setCurrentProfile(Profile profile) {
		currentProfile = profile;
	}
}
