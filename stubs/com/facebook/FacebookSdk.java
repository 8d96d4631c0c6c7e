// Stand-in for the Facebook SDK's settings (sign-in service): the request code logins come back with.
package com.facebook;

public final class FacebookSdk {
	private static final int CALLBACK_REQUEST_CODE_OFFSET = 0xface;

	private FacebookSdk() {
	}

	public static int getCallbackRequestCodeOffset() {
		return CALLBACK_REQUEST_CODE_OFFSET;
	}
}
