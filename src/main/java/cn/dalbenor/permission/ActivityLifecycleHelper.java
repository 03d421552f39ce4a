/*
 * Checks and requests the location and Bluetooth permissions as one group. PermissionUtil finds
 * which are still denied, and the app's settings page can be opened when the user must grant them
 * there. Callers check first, then request the denied ones under REQUEST_CODE. The answer arrives
 * in the activity's permission callback.
 */
package cn.dalbenor.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.dalbenor.util.permission.PermissionUtil;

import java.util.List;

/**
 * Runtime permissions that scanning for tags and recording their place need.
 */
public class ActivityLifecycleHelper {

	/**
	 * Location is included because Android delivers BLE scan results only to apps with location
	 * access.
	 */
	static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};

	/**
	 * Must match the code Activity_tagList.onRequestPermissionsResult handles.
	 */
	static final int REQUEST_CODE = 16;

	/**
	 * True when all of them are granted.
	 */
	public static boolean checkPermissions(Activity activity) {
		return PermissionUtil.getDeniedPermissions(activity, PERMISSIONS).isEmpty();
	}

	/**
	 * Requests only the ones still denied, and nothing when all are granted.
	 */
	public static void requestPermissions(Activity activity) {
		List<String> denied = PermissionUtil.getDeniedPermissions(activity, PERMISSIONS);
		if (!denied.isEmpty()) {
			// toArray with an empty array allocates one of the right size, so two denied
			// permissions give a two-element request.
			PermissionUtil.requestPermissions(activity, denied.toArray(new String[0]), REQUEST_CODE);
		}
	}

	/**
	 * Opens this app's page in the system settings.
	 */
	public static void openAppSettings(Context context) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
		// Starting an activity from a context that is not an activity needs
		// FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
