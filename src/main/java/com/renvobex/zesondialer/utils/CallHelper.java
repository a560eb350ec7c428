/*
 * Places outgoing calls through TelecomManager on a call-capable phone account whose handle id
 * matches a subscription id. placeCall resolves an account with findBestAccountHandle and refuses
 * to dial when none is found, while placeCallOnAccount dials on a handle the caller already chose.
 * The resolution helpers compare handle ids with subscription ids read from SubscriptionManager,
 * written as decimal strings, and try a requested value first as a subscription id and then as a
 * SIM slot index. Every lookup catches RuntimeException and reports failure as null, -1 or an
 * empty list, so platform exceptions never reach callers. The class keeps no state between calls.
 */
package com.renvobex.zesondialer.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.renvobex.zesondialer.activities.InCallActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Routes outgoing calls through the platform {@link TelecomManager} and resolves
 * which SIM phone account a call should be placed on.
 */
public final class CallHelper {

    /**
     * Shared by every log line here; each message also repeats the same prefix in its text.
     */
    private static final String TAG = "Zeson Dialer";

    /**
     * Only static members exist, so instances are never created.
     */
    private CallHelper() {
    }

    /**
     * @return true iff {@link Manifest.permission#CALL_PHONE} is granted - call routing
     * is not attempted without it.
     */
    public static boolean hasPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the trimmed string starts with '*' or '#' and every character is '*',
     * '#' or an ASCII digit. For example "*#06#" and "*123*4#" pass, "123#" fails on its first
     * character and "*12+3#" fails on '+'. No minimum length is checked, so a lone "*" or "#" also
     * returns true.
     */
    public static boolean isUssdOrMmiCode(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // Trimming lets " *21# " pass, but any space inside the code still fails the character
        // loop below.
        String clean = number.trim();
        // Whitespace-only input trims to an empty string and is rejected here, before charAt(0)
        // could throw.
        if (clean.isEmpty() || (clean.charAt(0) != '*' && clean.charAt(0) != '#')) {
            return false;
        }
        for (int i = 0; i < clean.length(); i++) {
            char ch = clean.charAt(i);
            // The range test accepts only '0' to '9', so digits from other scripts make the string
            // fail.
            if (ch != '*' && ch != '#' && (ch < '0' || ch > '9')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Places an outgoing call through the platform {@link TelecomManager}, optionally
     * targeting a specific SIM via its subscription id.
     *
     * @param context        any context; returns false immediately when null
     * @param number         dial string; returns false immediately when blank or null
     * @param subscriptionId preferred subscription (or SIM slot) to route the call on,
     *                       or a negative value to let the default voice SIM decide
     * @return true when the request was handed to Telecom; false when permission is
     * missing, the manager is unavailable, no phone account exists, or the
     * platform call throws {@link SecurityException} / {@link IllegalArgumentException}
     */
    public static boolean placeCall(Context context, String number, int subscriptionId) {
        // Both guards run before any system service is fetched, so bad input never reaches
        // Telecom.
        if (context == null || TextUtils.isEmpty(number)) {
            return false;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager == null) {
            Log.e(TAG, "Zeson Dialer: TelecomManager unavailable");
            return false;
        }
        // Uri.fromParts encodes the number as the scheme-specific part, so '#' and '*' are escaped
        // instead of being read as URI syntax.
        Uri callUri = Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null);
        Bundle extras = new Bundle();
        // findBestAccountHandle also checks CALL_PHONE, so a missing permission ends the call
        // attempt here as a null handle.
        PhoneAccountHandle handle = findBestAccountHandle(context, subscriptionId);
        if (handle == null) {
            // Never place a call without an explicit SIM account.
            Log.e(TAG, "Zeson Dialer: no call-capable SIM account found - not placing call");
            return false;
        }
        // Putting the handle in the extras ties the call to the resolved account rather than
        // leaving the choice to Telecom.
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
        Log.d(TAG, "Zeson Dialer: using SIM account id=" + handle.getId());
        Log.d(TAG, "Zeson Dialer: Starting outgoing call through TelecomManager tel:" + number);
        try {
            // Returning true means only that placeCall did not throw; the call's later progress is
            // not tracked here.
            telecomManager.placeCall(callUri, extras);
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Zeson Dialer: TelecomManager.placeCall failed for " + number, e);
            return false;
        }
    }

    /**
     * Places an outgoing call on an explicit SIM account. Unlike {@link #placeCall}
     * this performs no SIM resolution.
     */
    public static boolean placeCallOnAccount(Context context, String number, PhoneAccountHandle account) {
        // No hasPermission check is done here; without CALL_PHONE the platform throws
        // SecurityException, which the catch below turns into false.
        if (context == null || TextUtils.isEmpty(number) || account == null) {
            return false;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager == null) {
            Log.e(TAG, "Zeson Dialer: TelecomManager unavailable");
            return false;
        }
        Bundle extras = new Bundle();
        extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, account);
        Log.d(TAG, "Zeson Dialer: Starting outgoing call on account id=" + account.getId() + " tel:" + number);
        try {
            telecomManager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null), extras);
            return true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Zeson Dialer: TelecomManager.placeCall failed on account " + account.getId() + " for " + number, e);
            return false;
        }
    }

    // ================================================== SIM RESOLUTION

    /** @return all active subscriptions (empty when unavailable or no permission). */
    public static List<SubscriptionInfo> getActiveSubscriptions(Context context) {
        // A new list is built every time, so the result is never null and the caller may change it
        // freely.
        List<SubscriptionInfo> result = new ArrayList<>();
        if (context == null) {
            return result;
        }
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) {
                return result;
            }
            // Reading subscriptions can throw SecurityException when phone-state access is
            // missing; the catch below keeps the empty result.
            List<SubscriptionInfo> list = sm.getActiveSubscriptionInfoList();
            if (list != null) {
                result.addAll(list);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Zeson Dialer: cannot read active SIM subscriptions", e);
        }
        return result;
    }

    /**
     * Maps a subscription id (or a SIM slot index) to the matching platform
     * phone-account handle, each step requiring the handle id to equal the mapped
     * value (null when no step matches). Requires CALL_PHONE.
     */
    public static PhoneAccountHandle findAccountHandleForSubscription(Context context, int subscriptionId) {
        // A negative id, a null context or a missing CALL_PHONE grant all return null before any
        // telecom lookup.
        if (context == null || subscriptionId < 0 || !hasPermission(context)) {
            return null;
        }
        try {
            TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager == null) {
                return null;
            }
            List<PhoneAccountHandle> handles = telecomManager.getCallCapablePhoneAccounts();
            if (handles == null || handles.isEmpty()) {
                return null;
            }
            // First pass reads the value as a subscription id: for example 3 matches a handle
            // whose id is "3".
            PhoneAccountHandle byId = matchById(handles, String.valueOf(subscriptionId));
            if (byId != null) {
                return byId;
            }
            // The value may be a SIM slot index rather than a subscription id.
            int mappedSub = subscriptionIdForSlot(context, subscriptionId);
            if (mappedSub >= 0) {
                PhoneAccountHandle bySlot = matchById(handles, String.valueOf(mappedSub));
                if (bySlot != null) {
                    return bySlot;
                }
            }
            // Last: any active subscription id the call could be placed on.
            for (int id : activeSubscriptionIds(context)) {
                PhoneAccountHandle active = matchById(handles, String.valueOf(id));
                if (active != null) {
                    return active;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Zeson Dialer: cannot resolve account for subscription " + subscriptionId, e);
        }
        return null;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity, such as a service, or
     * startActivity throws. The extras use InCallActivity's keys; a null context is not guarded
     * and fails on the first line.
     */
    public static void openInCallScreen(Context context, String number, String name, String photoUri) {
        Intent intent = new Intent(context, InCallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(InCallActivity.EXTRA_NUMBER, number);
        intent.putExtra(InCallActivity.EXTRA_NAME, name);
        intent.putExtra(InCallActivity.EXTRA_PHOTO_URI, photoUri);
        context.startActivity(intent);
    }

    /**
     * Selects the phone account to place an outgoing call on. Prefers, in order: the
     * one account when only one exists, the caller's requested subscription, the
     * system default voice subscription, the subscription in the requested SIM slot,
     * any active subscription, then the first call-capable account.
     *
     * @param subscriptionId preferred subscription (or SIM slot), or a negative value
     * @return the resolved handle, or null when none is available
     */
    public static PhoneAccountHandle findBestAccountHandle(Context context, int subscriptionId) {
        // Listing phone accounts needs CALL_PHONE, so without it no choice is possible and
        // placeCall gives up.
        if (!hasPermission(context)) {
            Log.w(TAG, "Zeson Dialer: CALL_PHONE not granted; cannot list SIM accounts");
            return null;
        }
        TelecomManager telecomManager = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager == null) {
            return null;
        }
        List<PhoneAccountHandle> handles;
        try {
            // Listing accounts is wrapped because the platform call can throw; a failure here
            // means no account rather than a crash.
            handles = telecomManager.getCallCapablePhoneAccounts();
        } catch (RuntimeException e) {
            Log.e(TAG, "Zeson Dialer: cannot list call-capable accounts", e);
            return null;
        }
        // Past this check handles has at least one entry, which the single-account case and the
        // final handles.get(0) fallback rely on.
        if (handles == null || handles.isEmpty()) {
            Log.w(TAG, "Zeson Dialer: no call-capable SIM accounts on this device");
            return null;
        }
        // With one account the requested subscriptionId is ignored entirely, even if it names a
        // SIM that is not present.
        if (handles.size() == 1) {
            return handles.get(0);
        }
        if (subscriptionId >= 0) {
            PhoneAccountHandle match = matchById(handles, String.valueOf(subscriptionId));
            if (match != null) {
                return match;
            }
        }
        // The default voice SIM is tried before the slot reading below. For example, a request of
        // 0 meaning slot 0, with subscriptions 1 and 2 and default voice 2, returns account "2"
        // even if slot 0 holds subscription 1.
        int defaultSub = defaultVoiceSubscriptionId(context);
        if (defaultSub >= 0) {
            PhoneAccountHandle match = matchById(handles, String.valueOf(defaultSub));
            if (match != null) {
                return match;
            }
        }
        // The requested value may be a SIM slot index; try its subscription.
        if (subscriptionId >= 0) {
            // Example: a request of 1 with slot 1 holding subscription 5 is retried as "5".
            int mappedSub = subscriptionIdForSlot(context, subscriptionId);
            if (mappedSub >= 0) {
                PhoneAccountHandle match = matchById(handles, String.valueOf(mappedSub));
                if (match != null) {
                    return match;
                }
            }
        }
        // Active subscriptions are tried in the order SubscriptionManager lists them, and the
        // first one with a matching handle wins.
        for (int activeSub : activeSubscriptionIds(context)) {
            PhoneAccountHandle match = matchById(handles, String.valueOf(activeSub));
            if (match != null) {
                return match;
            }
        }
        // Reached when no handle id equals any known subscription id, for example handles whose
        // ids are not numeric.
        PhoneAccountHandle fallback = handles.get(0);
        Log.w(TAG, "Zeson Dialer: no SIM preference matched; using first account id=" + fallback.getId());
        return fallback;
    }

    /**
     * Uses exact string equality and returns the first match in list order, so "3" never matches
     * "03"; handles with non-numeric ids are reachable only through the single-account or
     * first-account fallbacks.
     */
    private static PhoneAccountHandle matchById(List<PhoneAccountHandle> handles, String id) {
        for (PhoneAccountHandle handle : handles) {
            if (handle.getId().equals(id)) {
                return handle;
            }
        }
        return null;
    }

    /**
     * Returns -1 when the service is missing or the call throws; callers treat any negative value
     * as no default. The manager is fetched only as an availability check, since the default id
     * comes from a static method.
     */
    private static int defaultVoiceSubscriptionId(Context context) {
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) {
                return -1;
            }
            return SubscriptionManager.getDefaultVoiceSubscriptionId();
        } catch (RuntimeException e) {
            Log.w(TAG, "Zeson Dialer: default voice subscription unavailable", e);
            return -1;
        }
    }

    /**
     * Returns the subscription id of the first active subscription whose SIM slot index equals
     * slotIndex, or -1 when none matches or the list cannot be read.
     */
    private static int subscriptionIdForSlot(Context context, int slotIndex) {
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) {
                return -1;
            }
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) {
                return -1;
            }
            for (SubscriptionInfo info : subs) {
                if (info.getSimSlotIndex() == slotIndex) {
                    return info.getSubscriptionId();
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Zeson Dialer: subscription list unavailable", e);
        }
        return -1;
    }

    /**
     * Collects the ids of all active subscriptions in list order; on failure it returns whatever
     * was collected so far, often an empty list.
     */
    private static List<Integer> activeSubscriptionIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        try {
            SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) {
                return ids;
            }
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) {
                return ids;
            }
            for (SubscriptionInfo info : subs) {
                ids.add(info.getSubscriptionId());
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Zeson Dialer: subscription list unavailable", e);
        }
        return ids;
    }
}
