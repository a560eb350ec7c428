/*
 * Screens each incoming call against the stored list of blocked numbers. The caller's number is
 * normalized first, and a call with no usable digits is allowed at once. Otherwise the database
 * lookup runs on a single background thread, and the result is posted back to the main thread.
 * There, respond either rejects the call silently or allows it with a default response.
 */
package com.renvobex.zesondialer.services;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import com.renvobex.zesondialer.database.AppDatabase;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BlockCallScreeningService extends CallScreeningService {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onScreenCall(Call.Details callDetails) {
        Uri handle = callDetails.getHandle();
        String raw = handle == null ? null : handle.getSchemeSpecificPart();
        // A null handle or a null scheme-specific part becomes an empty string, so normalize
        // always gets a non-null argument.
        String digits = PhoneNumberFormatter.normalize(raw == null ? "" : raw);
        if (digits.isEmpty()) {
            respondToCall(callDetails, new CallResponse.Builder().build());
            return;
        }

        // The lookup runs on the executor so the screening callback does not wait on the database.
        // The response is then posted to the main looper, so respondToCall is always called from
        // the main thread.
        executor.execute(() -> {
            boolean blocked = AppDatabase.getInstance(BlockCallScreeningService.this)
                    .blockedNumberDao().findByDigits(digits) != null;
            mainHandler.post(() -> respond(callDetails, blocked));
        });
    }

    @Override
    public void onDestroy() {
        // A lookup already queued still runs; the thread ends after it.
        executor.shutdown();
        super.onDestroy();
    }

    private void respond(Call.Details callDetails, boolean blocked) {
        CallResponse response;
        // A blocked call is rejected, and it raises no notification and adds no call-log entry, so
        // the user never sees it.
        if (blocked) {
            response = new CallResponse.Builder()
                    .setDisallowCall(true)
                    .setSkipNotification(true)
                    .setSkipCallLog(true)
                    .build();
        } else {
            response = new CallResponse.Builder().build();
        }
        respondToCall(callDetails, response);
    }
}
