// Stand-in for the Corona engine (host program): reads permission states from the system and
// requests permissions through the Corona activity.
package com.ansca.corona.permissions;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;

import java.util.Arrays;

/**
 * GRANTED when held, MISSING when the manifest lacks it, else DENIED; requests go through the
 * current Corona activity and are dropped without one.
 */
public class PermissionsServices {
	private final Context context;

	public PermissionsServices(Context context) {
		this.context = context;
	}

	public PermissionState getPermissionStateFor(String permission) {
		if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) return PermissionState.GRANTED;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
			if (info.requestedPermissions == null || !Arrays.asList(info.requestedPermissions).contains(permission)) {
				return PermissionState.MISSING;
			}
		} catch (PackageManager.NameNotFoundException e) {
			return PermissionState.MISSING;
		}
		return PermissionState.DENIED;
	}

	public void requestPermissions(PermissionsSettings settings, CoronaActivity.OnRequestPermissionsResultHandler handler) {
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		if (activity == null) return;
		int requestCode = activity.registerRequestPermissionsResultHandler(handler, settings);
		activity.requestPermissions(settings.getPermissions(), requestCode);
	}
}
