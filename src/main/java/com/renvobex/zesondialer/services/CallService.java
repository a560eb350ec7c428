/*
 * Receives calls from the telecom framework and sends each one either to the incoming-call
 * notification (when ringing) or to InCallActivity (when dialing, active, or answered). Every
 * added call is mirrored into CallStateManager, which also holds this service while calls exist,
 * and gets the shared callCallback so later state and detail changes flow through the same paths.
 * incomingCalls remembers which calls were seen ringing, so that a later ACTIVE state can be
 * recognized as an answer. Whenever a call leaves the ringing state or is removed, the
 * notification is either re-posted for another ringing call or cleared. Audio and mute changes are
 * forwarded to CallStateManager.
 */
package com.renvobex.zesondialer.services;

import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.InCallService;
import android.telecom.PhoneAccountHandle;
import android.util.Log;

import com.renvobex.zesondialer.activities.InCallActivity;
import com.renvobex.zesondialer.utils.CallHelper;
import com.renvobex.zesondialer.utils.CallStateManager;
import com.renvobex.zesondialer.utils.DefaultDialerHelper;
import com.renvobex.zesondialer.utils.IncomingCallNotification;

import java.util.HashSet;
import java.util.Set;

public class CallService extends InCallService {

    private static final String TAG = "Zeson Dialer";

    /**
     * Holds only calls seen in RINGING. An outgoing call that becomes ACTIVE is never in this set,
     * so it does not reopen the in-call screen through the answer path.
     */
    private final Set<Call> incomingCalls = new HashSet<>();
    /**
     * Set on the first SELECT_PHONE_ACCOUNT assist and never reset in this class, so the assist
     * runs at most once per service instance, even if it failed.
     */
    private boolean accountAssistPerformed;

    /**
     * A single callback instance is shared by all calls, so onCallRemoved can unregister exactly
     * the object that onCallAdded registered.
     */
    private final Call.Callback callCallback = new Call.Callback() {
        @Override
        public void onStateChanged(Call call, int state) {
            Log.d(TAG, "Zeson Dialer: call state changed to " + stateName(state) + " for " + numberOf(call));
            if (state == Call.STATE_SELECT_PHONE_ACCOUNT) {
                // The call is waiting for a SIM choice. Pick a SIM ourselves and re-place it;
                // the original call is dismissed first.
                assistPendingAccountSelection(call);
            }
            CallStateManager.get().onCallChanged(call);
            if (state == Call.STATE_DIALING) {
                // An outgoing call added CONNECTING, or re-placed on a SIM, opens the screen now.
                showCallScreen(call);
            }
            // remove returns true only if the call was present, so the RINGING to ACTIVE
            // transition opens the in-call screen once, with incoming set to true.
            if (state == Call.STATE_RINGING) {
                incomingCalls.add(call);
                showIncomingCallNotification(call);
            } else if (state == Call.STATE_ACTIVE && incomingCalls.remove(call)) {
                // The user answered the incoming call; open the in-call screen.
                showCallScreen(call, true);
                refreshIncomingCallNotification();
            } else {
                // Covers every other state, for example a declined call that goes to DISCONNECTED.
                // The notification then switches to another ringing call or is cleared.
                refreshIncomingCallNotification();
            }
        }

        @Override
        public void onDetailsChanged(Call call, Call.Details details) {
            CallStateManager.get().onCallChanged(call);
            // Re-posting on detail changes lets a caller name or number that arrives after the
            // call started ringing replace the earlier notification text.
            if (call.getState() == Call.STATE_RINGING) {
                showIncomingCallNotification(call);
            }
        }

        @Override
        public void onCallDestroyed(Call call) {
            CallStateManager.get().onCallChanged(call);
        }
    };

    @Override
    public void onCallAudioStateChanged(CallAudioState audioState) {
        CallStateManager.get().onAudioStateChanged(audioState);
    }

    // Keep the stored audio state's mute flag in sync with the reported mute state.
    @Override
    public void onMuteStateChanged(boolean isMuted) {
        // Nothing is stored when no audio state has been received yet. Otherwise a new
        // CallAudioState is built that keeps the route and supported-route mask and changes only
        // the mute flag, and only when that flag differs.
        CallAudioState current = CallStateManager.get().getAudioState();
        if (current != null && current.isMuted() != isMuted) {
            CallStateManager.get().onAudioStateChanged(new CallAudioState(
                    isMuted, current.getRoute(), current.getSupportedRouteMask()));
        }
    }

    @Override
    public void onCallAdded(Call call) {
        // The result is used only in the log line; call routing below does not depend on it.
        boolean defaultDialer = DefaultDialerHelper.isDefaultDialer(this);
        Log.i(TAG, "InCallService onCallAdded: number=" + numberOf(call)
                + " state=" + stateName(call.getState())
                + " isDefaultDialer=" + defaultDialer);
        // The service is registered with CallStateManager on every added call and unregistered in
        // onCallRemoved once no calls remain.
        CallStateManager.get().registerInCallService(this);
        call.registerCallback(callCallback);
        CallStateManager.get().onCallAdded(call);
        // A call added in any other state, for example NEW, opens nothing here; it is handled when
        // callCallback reports its next state change.
        if (call.getState() == Call.STATE_RINGING) {
            incomingCalls.add(call);
            // Ringing calls are offered through the incoming-call notification.
            showIncomingCallNotification(call);
        } else if (call.getState() == Call.STATE_DIALING || call.getState() == Call.STATE_ACTIVE) {
            // Dialing or already active calls go straight to the in-call screen.
            showCallScreen(call);
        } else if (call.getState() == Call.STATE_SELECT_PHONE_ACCOUNT) {
            // Added while already waiting for a SIM: no state change will follow, so assist now.
            assistPendingAccountSelection(call);
        }
    }

    @Override
    public void onCallRemoved(Call call) {
        Log.d(TAG, "Zeson Dialer: InCallService call removed " + numberOf(call));
        call.unregisterCallback(callCallback);
        incomingCalls.remove(call);
        CallStateManager.get().onCallRemoved(call);
        refreshIncomingCallNotification();
        // The check runs after CallStateManager has been told about the removal. The service stays
        // registered while any call is still tracked.
        if (CallStateManager.get().getCalls().isEmpty()) {
            CallStateManager.get().unregisterInCallService(this);
        }
    }

    private void assistPendingAccountSelection(Call call) {
        if (accountAssistPerformed) {
            return; // act only once
        }
        accountAssistPerformed = true;

        // Without a number the call cannot be placed again. Because the flag is already set, no
        // later attempt is made.
        String number = numberOf(call);
        if (number.isEmpty() || "unknown".equals(number)) {
            Log.e(TAG, "Zeson Dialer: cannot re-place call without a number");
            return;
        }

        // The returned account is used only to confirm that some SIM account exists and to log its
        // id; placeCall below receives -1 on its own.
        PhoneAccountHandle account = CallHelper.findBestAccountHandle(this, -1);
        if (account == null) {
            Log.e(TAG, "Zeson Dialer: no SIM account to resolve the pending call");
            return;
        }

        Log.d(TAG, "Zeson Dialer: re-placing call on SIM id=" + account.getId());

        try {
            // The pending call is dismissed before the new one is placed. If the dismissal throws,
            // the error is logged and the re-place still runs.
            call.disconnect();
        } catch (RuntimeException e) {
            // Proceed with the re-place below even if dismissing the pending call fails.
            Log.e(TAG, "Zeson Dialer: could not dismiss the pending call", e);
        }

        // A failed re-place is only logged; there is no retry, because accountAssistPerformed
        // stays set.
        boolean placed = CallHelper.placeCall(this, number, -1);
        if (!placed) {
            Log.e(TAG, "Zeson Dialer: re-place of call failed for " + number);
        }
    }

    private void showCallScreen(Call call) {
        showCallScreen(call, false);
    }

    private void showCallScreen(Call call, boolean incoming) {
        if (isUssdCall(call)) {
            // USSD/MMI sessions never open the in-call screen.
            Log.d(TAG, "Zeson Dialer: USSD/MMI session - keeping dial pad visible, no in-call screen");
            return;
        }
        Call.Details details = call.getDetails();
        try {
            // number falls back to "" when details or the handle are missing. name stays null when
            // there is neither a display name nor a contact match, and it is put into the intent
            // as null.
            String number = details != null && details.getHandle() != null
                    ? details.getHandle().getSchemeSpecificPart() : "";
            String name = details != null && details.getCallerDisplayName() != null
                    ? details.getCallerDisplayName().toString() : null;
            // Fall back to a contact lookup when no display name is supplied.
            if ((name == null || name.isEmpty()) && !number.isEmpty()) {
                name = lookupContactName(number);
            }

            Intent intent = new Intent(this, InCallActivity.class);
            // NEW_TASK is needed to start an activity from a Service context. SINGLE_TOP together
            // with CLEAR_TOP brings an existing InCallActivity to the top and delivers this intent
            // to it, instead of stacking a second instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(InCallActivity.EXTRA_INCOMING, incoming);
            intent.putExtra(InCallActivity.EXTRA_NUMBER, number);
            intent.putExtra(InCallActivity.EXTRA_NAME, name);
            startActivity(intent);
        } catch (RuntimeException e) {
            Log.e(TAG, "Zeson Dialer: could not open in-call screen", e);
        }
    }

    private void showIncomingCallNotification(Call call) {
        if (isUssdCall(call)) {
            return;
        }
        String number = numberOf(call);
        String name = callerName(call, number);
        IncomingCallNotification.show(this, number, name);
    }

    private String callerName(Call call, String number) {
        // Mirror what showCallScreen does: prefer the framework-supplied display name, fall
        // back to a contact lookup.
        Call.Details details = call.getDetails();
        // An empty display name is treated like a missing one, which gives the same result as the
        // isEmpty check in showCallScreen.
        if (details != null && details.getCallerDisplayName() != null
                && details.getCallerDisplayName().length() > 0) {
            return details.getCallerDisplayName().toString();
        }
        return number.isEmpty() ? null : lookupContactName(number);
    }

    /**
     * Only the first ringing call in CallStateManager's order is shown, so at most one incoming
     * notification is posted.
     */
    private void refreshIncomingCallNotification() {
        // If another ringing call is still on the system, re-post the notification with
        // that caller's details, otherwise tear down.
        for (Call call : CallStateManager.get().getCalls()) {
            if (call.getState() == Call.STATE_RINGING) {
                showIncomingCallNotification(call);
                return;
            }
        }
        IncomingCallNotification.clear(this);
    }

    /**
     * Returns null when the permission is missing, when nothing matches, when the name is empty,
     * or when the query throws.
     */
    private String lookupContactName(String number) {
        // Contact names are only resolved when READ_CONTACTS is granted.
        if (checkSelfPermission(android.Manifest.permission.READ_CONTACTS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Uri.encode keeps characters such as '+' or '#' inside the path segment instead of
        // letting them change the URI structure.
        android.net.Uri lookup = android.net.Uri.withAppendedPath(
                android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                android.net.Uri.encode(number));
        try (android.database.Cursor cursor = getContentResolver().query(
                lookup, new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME },
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                return name == null || name.isEmpty() ? null : name;
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Zeson Dialer: caller contact lookup failed", e);
        }
        return null;
    }

    /**
     * Returns "" rather than null, so callers can use isEmpty and equals without null checks.
     */
    public static String numberOf(Call call) {
        return call.getDetails() != null && call.getDetails().getHandle() != null
                ? call.getDetails().getHandle().getSchemeSpecificPart() : "";
    }

    private static boolean isUssdCall(Call call) {
        return CallHelper.isUssdOrMmiCode(numberOf(call));
    }

    /**
     * Used only for log messages. An unlisted state prints its raw number, for example
     * "UNKNOWN(42)".
     */
    private static String stateName(int state) {
        switch (state) {
            case Call.STATE_NEW: return "NEW";
            case Call.STATE_DIALING: return "DIALING";
            case Call.STATE_RINGING: return "RINGING";
            case Call.STATE_HOLDING: return "HOLDING";
            case Call.STATE_ACTIVE: return "ACTIVE";
            case Call.STATE_DISCONNECTED: return "DISCONNECTED";
            case Call.STATE_SELECT_PHONE_ACCOUNT: return "SELECT_PHONE_ACCOUNT";
            case Call.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "UNKNOWN(" + state + ")";
        }
    }
}
