// Stand-in for Facebook login's access token (sign-in service).
package com.facebook;

public class AccessToken {
	private final String token;

	AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
