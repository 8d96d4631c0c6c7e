// Stand-in for the Corona engine (host program): the activity that creates the runtime, runs the
// app's main Lua chunk (the file named by -Dcorona.main) and tells the runtime listeners of its
// life; it keeps the permission-result handlers and calls them with the answers.
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ansca.corona.permissions.PermissionsSettings;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Corona runs the app's bundled main.lua, while this stub runs the file named by the corona.main
 * system property. When that property is unset or empty, it runs no chunk at all.
 */
public class CoronaActivity extends Activity {
	public interface OnRequestPermissionsResultHandler {
		void onHandleRequestPermissionsResult(CoronaActivity activity, int requestCode, String[] permissions, int[] grantResults);
	}

	public interface OnActivityResultHandler {
		void onHandleActivityResult(CoronaActivity activity, int requestCode, int resultCode, android.content.Intent data);
	}

	private CoronaRuntime runtime;
	private boolean suspended;
	private int nextRequestCode = 1;
	private final Map<Integer, OnRequestPermissionsResultHandler> permissionHandlers = new HashMap<>();
	private final Map<OnRequestPermissionsResultHandler, PermissionsSettings> permissionSettings = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		runtime = new CoronaRuntime();
		CoronaEnvironment.setCoronaActivity(this);
		// The engine loads on its own thread, after onCreate has returned.
		new Handler(Looper.getMainLooper()).post(this::startRuntime);
	}

	private void startRuntime() {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onLoaded(runtime);
		String main = System.getProperty("corona.main");
		if (main != null && !main.isEmpty()) {
			try {
				runtime.getLuaState().load(new String(Files.readAllBytes(Paths.get(main)), StandardCharsets.UTF_8), "@" + main);
				runtime.getLuaState().call(0, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onStarted(runtime);
	}

	@Override
	protected void onPause() {
		super.onPause();
		suspended = true;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onSuspended(runtime);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!suspended) return;
		suspended = false;
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onResumed(runtime);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) listener.onExiting(runtime);
		runtime.dispose();
		if (CoronaEnvironment.getCoronaActivity() == this) CoronaEnvironment.setCoronaActivity(null);
	}

	public CoronaRuntimeTaskDispatcher getRuntimeTaskDispatcher() {
		return new CoronaRuntimeTaskDispatcher(runtime.getLuaState());
	}

	public int registerRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler, PermissionsSettings settings) {
		int requestCode = nextRequestCode++;
		permissionHandlers.put(requestCode, handler);
		permissionSettings.put(handler, settings);
		return requestCode;
	}

	public PermissionsSettings unregisterRequestPermissionsResultHandler(OnRequestPermissionsResultHandler handler) {
		permissionHandlers.values().remove(handler);
		return permissionSettings.remove(handler);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		OnRequestPermissionsResultHandler handler = permissionHandlers.get(requestCode);
		if (handler != null) handler.onHandleRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
