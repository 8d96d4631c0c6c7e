// Stand-in for Firebase Instance ID (served only as an AAR): one random push token per install,
// kept in the app's SharedPreferences (in memory when no application is running).
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private String token;

	public static FirebaseInstanceId getInstance() {
		return instance;
	}

	public synchronized Task<InstanceIdResult> getInstanceId() {
		Application app = ActivityThread.currentApplication();
		if (app == null) {
			if (token == null) token = newToken();
			return Tasks.forResult(new InstanceIdResult(token));
		}
		SharedPreferences prefs = app.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
		String saved = prefs.getString("token", null);
		if (saved == null) {
			saved = newToken();
			prefs.edit().putString("token", saved).commit();
		}
		return Tasks.forResult(new InstanceIdResult(saved));
	}

	private static String newToken() {
		return UUID.randomUUID().toString().replace("-", "") + ":" + UUID.randomUUID().toString().replace("-", "");
	}
}
