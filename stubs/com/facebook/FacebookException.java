// Stand-in for Facebook login's failure (sign-in service).
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) {
		super(message);
	}
}
