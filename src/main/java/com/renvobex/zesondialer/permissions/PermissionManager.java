/*
 * Static helpers that check, list and request the runtime permissions the dialer needs, and that
 * open the app's settings page when the user must grant them by hand. hasAll and missing walk the
 * same REQUIRED_PERMISSIONS array through isGranted and add POST_NOTIFICATIONS only on API 33 and
 * above, so the two always agree. missingArray turns that list into the array that request sends,
 * and the activity's result callback must match the reply against REQUEST_CODE.
 */
package com.renvobex.zesondialer.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Centralized runtime-permission handling for the full dialer experience. */
public final class PermissionManager {

    /**
     * Request code sent with every request call; an activity's onRequestPermissionsResult compares
     * against this value to recognise the reply.
     */
    public static final int REQUEST_CODE = 1001;

    /** All permissions the app relies on for full dialer functionality. */
    public static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_CONTACTS
    };

    private PermissionManager() { }

    /** @return true when the given permission has already been granted. */
    public static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** @return true only when every required permission is granted. */
    public static boolean hasAll(Context context) {
        // Returns false at the first permission that is missing, so the permissions after it are
        // not checked.
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!isGranted(context, permission)) return false;
        }
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU (API 33); below that it
        // counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || isGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /** @return the subset of required permissions that have not been granted yet. */
    public static List<String> missing(Context context) {
        // The list follows the order of REQUIRED_PERMISSIONS, with POST_NOTIFICATIONS last; an
        // empty list means hasAll would return true.
        List<String> out = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (!isGranted(context, permission)) out.add(permission);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !isGranted(context, Manifest.permission.POST_NOTIFICATIONS)) {
            out.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return out;
    }

    /** Convenience: missing permissions as an array, ready for requestPermissions(). */
    public static String[] missingArray(Context context) {
        // The zero-length array lets toArray allocate one of the right size; an empty list gives
        // an empty array.
        return missing(context).toArray(new String[0]);
    }

    public static boolean hasCallPermission(Context context) {
        return isGranted(context, Manifest.permission.CALL_PHONE);
    }

    /** Requests a list of permissions from an activity. */
    public static void request(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    /** Opens the system app-details settings page for this app. */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI tells the settings screen which app's details page to open.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // NEW_TASK is required because context may not be an activity, and a non-activity context
        // cannot start an activity without it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
