/*
 * Receives the Answer and Decline broadcasts from the incoming-call notification. It picks the
 * ringing call to act on from CallStateManager, using the number extra when one is present, then
 * answers that call as audio-only or disconnects it.
 */
package com.renvobex.zesondialer.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telecom.Call;
import android.util.Log;

import com.renvobex.zesondialer.utils.CallStateManager;
import com.renvobex.zesondialer.utils.IncomingCallNotification;

/**
 * Handles the "Answer" / "Decline" actions of the incoming-call notification by acting on
 * the matching ringing {@link Call} held by {@link CallStateManager}.
 */
public class IncomingCallActionReceiver extends BroadcastReceiver {

    public static final String ACTION_ANSWER = "com.renvobex.zesondialer.action.ANSWER_INCOMING";
    public static final String ACTION_REJECT = "com.renvobex.zesondialer.action.REJECT_INCOMING";
    public static final String EXTRA_NUMBER = "notification_call_number";

    private static final String TAG = "Zeson Dialer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent and any other action are ignored, so only the two actions declared above
        // ever reach the lookup.
        String action = intent == null ? null : intent.getAction();
        if (!ACTION_ANSWER.equals(action) && !ACTION_REJECT.equals(action)) {
            return;
        }

        String expectedNumber = intent.getStringExtra(EXTRA_NUMBER);
        Call ringing = null;
        for (Call call : CallStateManager.get().getCalls()) {
            if (call.getState() != Call.STATE_RINGING) {
                continue;
            }
            // Without a number extra, the first ringing call is taken. With one, only a call whose
            // handle number matches exactly is taken.
            if (expectedNumber == null || expectedNumber.equals(numberOf(call))) {
                ringing = call;
                break;
            }
        }
        // The call has already stopped ringing or was never found, so the stale notification is
        // removed instead of being left on screen.
        if (ringing == null) {
            Log.w(TAG, "Ignoring incoming-call notification action without a live ringing call");
            IncomingCallNotification.clear(context);
            return;
        }

        try {
            if (ACTION_ANSWER.equals(action)) {
                ringing.answer(android.telecom.VideoProfile.STATE_AUDIO_ONLY);
            } else {
                // Decline is carried out as a disconnect of the ringing call.
                ringing.disconnect();
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Telecom rejected incoming-call notification action", e);
        }
    }

    private static String numberOf(Call call) {
        // An empty string never equals a non-null expected number, so calls without a handle are
        // never matched when the extra is present.
        return call.getDetails() != null && call.getDetails().getHandle() != null
                ? call.getDetails().getHandle().getSchemeSpecificPart()
                : "";
    }
}
