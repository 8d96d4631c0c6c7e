// Stand-in for the Corona engine (host program): the current Corona activity, the application
// context and the runtime listeners.
package com.ansca.corona;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class CoronaEnvironment {
	private static CoronaActivity activity;
	private static Context applicationContext;
	static final List<CoronaRuntimeListener> listeners = new ArrayList<>();

	private CoronaEnvironment() {
	}

	public static CoronaActivity getCoronaActivity() {
		return activity;
	}

	static void setCoronaActivity(CoronaActivity coronaActivity) {
		activity = coronaActivity;
		if (coronaActivity != null) applicationContext = coronaActivity.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return applicationContext;
	}

	public static void addRuntimeListener(CoronaRuntimeListener listener) {
		listeners.add(listener);
	}
}
