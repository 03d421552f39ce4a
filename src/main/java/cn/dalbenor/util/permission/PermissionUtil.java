/*
 * Thin wrappers over the support library's permission calls. One filters a list down to the
 * permissions not yet granted, one forwards a request, and one opens the app settings through
 * ActivityLifecycleHelper. ActivityLifecycleHelper in turn calls the first two, so the two classes
 * depend on each other.
 */
package cn.dalbenor.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import cn.dalbenor.permission.ActivityLifecycleHelper;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {

    /**
     * Returns the permissions not granted yet, in the given order.
     */
    public static List<String> getDeniedPermissions(Activity activity, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            // Checked one at a time; an empty input gives an empty list, which checkPermissions
            // reads as all granted.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    /**
     * The result comes back to the activity's onRequestPermissionsResult with requestCode.
     */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // On versions without runtime permissions, ActivityCompat reports the current grant state
        // to the callback without asking the user.
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void goToPermissionSettings(Context context) {
        ActivityLifecycleHelper.openAppSettings(context);
    }
}
