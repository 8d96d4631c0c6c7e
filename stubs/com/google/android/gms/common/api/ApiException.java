// Stand-in for Google Play services' API failure (sign-in service): a status code and its reason.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
	public ApiException(int statusCode, String reason) {
		super(statusCode + ": " + reason);
	}
}
