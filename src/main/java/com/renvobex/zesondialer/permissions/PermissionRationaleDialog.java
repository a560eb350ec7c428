/*
 * Explains why the dialer needs the permissions the user refused. show opens a dialog whose
 * positive button sends the user to this app's settings page through PermissionManager, and whose
 * negative button only closes it.
 */
package com.renvobex.zesondialer.permissions;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.renvobex.zesondialer.R;

public final class PermissionRationaleDialog {

    private PermissionRationaleDialog() {
    }

    /** Shows the rationale dialog over {@code activity}, which needs an AppCompat theme. */
    public static void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.permission_title)
                .setMessage(R.string.permission_message)
                .setPositiveButton(R.string.permission_open_settings,
                        (dialog, which) -> PermissionManager.openAppSettings(activity))
                .setNegativeButton(R.string.permission_dont_ask, null)
                .show();
    }
}
