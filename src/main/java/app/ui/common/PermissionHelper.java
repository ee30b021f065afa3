/*
 * Wraps the permission calls: the state and rationale checks for posting notifications, plus
 * requests under code 1 or code 2, so the activity's result callback can tell them apart.
 */
package app.ui.common;

import android.Manifest;
import android.app.Activity;

/**
 * The notification permission (request code 1) and the storage permission (request code 2).
 */
public abstract class PermissionHelper {
    public static int permissionState(Activity activity) {
        // Returns PERMISSION_GRANTED or PERMISSION_DENIED.
        return activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static boolean shouldShowRationale(Activity activity) {
        return activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        // Uses code 1 whatever permissions are passed.
        activity.requestPermissions(permissions, 1);
    }

    public static void requestStorage(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 2);
    }
}
