/*
 * Reports whether this app's package is the default dialer and builds the intent that asks the
 * user to make it one. isDefaultDialer returns true as soon as RoleManager reports the dialer role
 * held on API 29 and later, and otherwise compares TelecomManager's default dialer package with
 * this package name. createSetAsDefaultIntent prefers a RoleManager request intent and drops to
 * ACTION_CHANGE_DEFAULT_DIALER when the role service is missing or throws. canResolve lets a
 * caller check that the intent has a handler before starting it. Platform failures are logged and
 * become false or the fallback path.
 */
package com.renvobex.zesondialer.utils;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;
import android.util.Log;

/**
 * Default-dialer role management with version-correct APIs.
 *
 * <p>The default-dialer state is checked through two views:
 * <ul>
 *   <li>Package view — {@link TelecomManager#getDefaultDialerPackage()}</li>
 *   <li>Role view — {@code RoleManager.ROLE_DIALER} (API 29+)</li>
 * </ul>
 * This helper treats either view as authoritative and routes the request through
 * {@code RoleManager} on API 29+, falling back to the legacy
 * {@code ACTION_CHANGE_DEFAULT_DIALER} intent when the RoleManager is unavailable.
 */
public final class DefaultDialerHelper {

    private static final String TAG = "DefaultDialerHelper";

    private DefaultDialerHelper() {
    }

    /**
     * @return true if Zeson Dialer currently holds the default-dialer role as seen by
     * either the role manager (API 29+) or the telecom manager.
     */
    public static boolean isDefaultDialer(Context context) {
        // RoleManager exists only from API 29 (Q), so older devices go straight to the package
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = context.getSystemService(RoleManager.class);
                if (roleManager == null) {
                    Log.e(TAG, "isDefaultDialer: RoleManager service is null");
                } else {
                    boolean held = roleManager.isRoleHeld(RoleManager.ROLE_DIALER);
                    Log.d(TAG, "isDefaultDialer: RoleManager ROLE_DIALER held=" + held);
                    // A false role result does not return false; it falls through, so a true
                    // result from either view is enough.
                    if (held) {
                        return true;
                    }
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "isDefaultDialer: RoleManager check threw", e);
                // fall through to the TelecomManager package check
            }
        }
        boolean byPackage = isDefaultDialerByPackage(context);
        Log.d(TAG, "isDefaultDialer: TelecomManager package check=" + byPackage);
        return byPackage;
    }

    @SuppressWarnings("deprecation")
    private static boolean isDefaultDialerByPackage(Context context) {
        try {
            TelecomManager telecomManager =
                    (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                Log.e(TAG, "isDefaultDialerByPackage: TelecomManager is null");
                return false;
            }
            String current = telecomManager.getDefaultDialerPackage();
            // Calling equals on this app's own package name means a null default package simply
            // gives false.
            return context.getPackageName().equals(current);
        } catch (RuntimeException e) {
            Log.e(TAG, "isDefaultDialerByPackage: check threw", e);
            return false;
        }
    }

    /**
     * @return an intent that launches the platform default-dialer request. On API 29+
     * this routes through {@link RoleManager#createRequestRoleIntent(String)} after
     * verifying the RoleManager was actually obtained; otherwise it falls back to the
     * legacy ACTION_CHANGE_DEFAULT_DIALER intent.
     */
    public static Intent createSetAsDefaultIntent(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                RoleManager roleManager = context.getSystemService(RoleManager.class);
                if (roleManager != null) {
                    // The role request intent is returned as built; launching it and handling the
                    // user's answer is left to the caller.
                    Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_DIALER);
                    Log.d(TAG, "createSetAsDefaultIntent: RoleManager intent=" + intent);
                    return intent;
                }
                Log.e(TAG, "createSetAsDefaultIntent: RoleManager service is null");
            } catch (RuntimeException e) {
                Log.e(TAG, "createSetAsDefaultIntent: createRequestRoleIntent threw", e);
                // fall through to the legacy action
            }
        }

        // Used below API 29, or when the role service is missing or throws; the extra carries
        // this app's package name.
        Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        context.getPackageName());
        Log.d(TAG, "createSetAsDefaultIntent: legacy CHANGE_DEFAULT_DIALER intent=" + intent);
        return intent;
    }

    /**
     * @return true if any activity in the system can handle {@code intent}, logging the
     * result for diagnostics.
     */
    public static boolean canResolve(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        // A null intent returns false above without touching PackageManager; otherwise any
        // matching activity counts.
        boolean resolvable = context.getPackageManager().resolveActivity(intent, 0) != null;
        Log.d(TAG, "canResolve(" + intent + ")=" + resolvable);
        return resolvable;
    }
}
