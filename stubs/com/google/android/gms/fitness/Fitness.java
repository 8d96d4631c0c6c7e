// Stand-in for Google Fit (device and server): hands out the clients, which read the daily totals of -Dgoogle.fit=FILE.
package com.google.android.gms.fitness;

import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Fitness {
	private Fitness() {
	}

	public static HistoryClient getHistoryClient(Context context, GoogleSignInAccount account) {
		return new HistoryClient();
	}

	public static RecordingClient getRecordingClient(Context context, GoogleSignInAccount account) {
		return new RecordingClient();
	}

	public static ConfigClient getConfigClient(Context context, GoogleSignInAccount account) {
		return new ConfigClient();
	}
}
