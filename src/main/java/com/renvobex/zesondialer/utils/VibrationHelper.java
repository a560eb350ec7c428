/*
 * Triggers a single vibration at the default amplitude. It silently does nothing when the context
 * is null, the device has no vibrator, or the duration is rejected.
 */
package com.renvobex.zesondialer.utils;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

public final class VibrationHelper {
    private VibrationHelper() {
    }

    public static void vibrate(Context context, long milliseconds) {
        if (context == null) {
            return;
        }

        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) {
            return;
        }

        try {
            // createOneShot rejects durations that are not positive, for example 0 ms.
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } catch (IllegalArgumentException ignored) {
            // Invalid durations are ignored instead of crashing the UI interaction.
        }
    }
}
