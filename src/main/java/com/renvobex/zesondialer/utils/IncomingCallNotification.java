/*
 * Posts and cancels one ongoing incoming-call notification under a single fixed id on a
 * high-importance channel. show makes sure the channel exists, then builds a tap/full-screen
 * intent that opens InCallActivity and two broadcast intents to IncomingCallActionReceiver that
 * carry the number. It uses CallStyle on Android 12 and later and plain action buttons before
 * that. A full-screen intent is always attached, and the platform shows it as a heads-up when
 * full-screen access is refused; the logging helpers record what was posted. clear cancels by the
 * same id, so repeated show calls replace the notification rather than stack.
 */
package com.renvobex.zesondialer.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.activities.InCallActivity;
import com.renvobex.zesondialer.services.IncomingCallActionReceiver;

public final class IncomingCallNotification {
    public static final String CHANNEL_ID = "incoming_calls";
    /**
     * Used by both notify and cancel, and as the base for request codes: the activity intent uses
     * 7401, reject 7402 and answer 7403.
     */
    private static final int NOTIFICATION_ID = 7401;

    private IncomingCallNotification() {
    }

    public static void show(Context context, String number, String displayName) {
        Context appContext = context.getApplicationContext();
        // The channel must exist before posting or the notification is not shown on Android 8 and
        // later; this is cheap on every call because ensureChannel returns early once the channel
        // exists.
        ensureChannel(appContext);

        Intent showCall = new Intent(appContext, InCallActivity.class)
                .setAction(InCallActivity.ACTION_SHOW_INCOMING_CALL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NO_USER_ACTION)
                .putExtra(InCallActivity.EXTRA_INCOMING, true)
                .putExtra(InCallActivity.EXTRA_NUMBER, number)
                .putExtra(InCallActivity.EXTRA_NAME, displayName);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code, so a later call's number and name are the ones delivered rather than those
        // of a stale earlier call.
        PendingIntent fullScreenIntent = PendingIntent.getActivity(
                appContext,
                NOTIFICATION_ID,
                showCall,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent rejectIntent = actionIntent(appContext,
                IncomingCallActionReceiver.ACTION_REJECT,
                IncomingCallActionReceiver.EXTRA_NUMBER,
                number,
                NOTIFICATION_ID + 1);
        PendingIntent answerIntent = actionIntent(appContext,
                IncomingCallActionReceiver.ACTION_ANSWER,
                IncomingCallActionReceiver.EXTRA_NUMBER,
                number,
                NOTIFICATION_ID + 2);

        // For example, name "Ann" gives title "Ann"; an empty name with number "555" gives "555";
        // both empty give "Unknown caller". The detail line falls back to "Incoming call" when
        // there is no number.
        String caller = displayName == null || displayName.isEmpty()
                ? number == null || number.isEmpty() ? "Unknown caller" : number
                : displayName;
        String detail = number == null || number.isEmpty() ? "Incoming call" : number;

        // Ongoing with auto-cancel off keeps the notification up until clear is called, even after
        // the user taps it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(caller)
                .setContentText(detail)
                .setSubText("Incoming call")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(false)
                .setContentIntent(fullScreenIntent);

        // CallStyle needs a Person and supplies its own reject/answer buttons; older versions get
        // the same two PendingIntents as ordinary actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Person callerPerson = new Person.Builder()
                    .setName(caller)
                    .setImportant(true)
                    .build();
            builder.setStyle(NotificationCompat.CallStyle.forIncomingCall(callerPerson, rejectIntent, answerIntent));
        } else {
            builder.addAction(R.drawable.ic_call_end, "Reject", rejectIntent)
                    .addAction(R.drawable.ic_call, "Answer", answerIntent);
        }

        // The full-screen intent is attached even when full-screen access is refused, since the
        // system rejects a CallStyle notification without one; it then appears as a heads-up.
        boolean fullScreenAllowed = canUseFullScreenIntent(appContext);
        logIncomingNotificationState(appContext, fullScreenAllowed);
        builder.setFullScreenIntent(fullScreenIntent, true);

        Notification notification = builder.build();
        Log.i("Zeson Dialer", "Incoming notification built: fullScreenAttached="
                + (notification.fullScreenIntent != null)
                + " channelId=" + notification.getChannelId());
        // notify can throw SecurityException when the posting permission is missing; it is caught
        // and logged so that show returns normally to the caller.
        try {
            NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification);
            logPostedNotificationState(appContext);
        } catch (SecurityException error) {
            Log.e("Zeson Dialer", "Incoming-call notification permission denied", error);
        }
    }

    /**
     * Builds an explicit broadcast to IncomingCallActionReceiver; each action gets its own request
     * code so that reject and answer stay two separate PendingIntents.
     */
    private static PendingIntent actionIntent(Context context, String action, String extraName,
                                              String extraValue, int requestCode) {
        Intent intent = new Intent(context, IncomingCallActionReceiver.class)
                .setAction(action)
                .putExtra(extraName, extraValue);
        return PendingIntent.getBroadcast(
                context,
                requestCode,
                intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Below API 34 no runtime grant is needed, so this returns true; from 34 it asks
     * NotificationManager, and a missing manager counts as not allowed.
     */
    private static boolean canUseFullScreenIntent(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return true;
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        boolean allowed = manager != null && manager.canUseFullScreenIntent();
        if (!allowed) {
            Log.w("Zeson Dialer", "Full-screen notification access is disabled; using heads-up call UI");
        }
        return allowed;
    }

    public static void clear(Context context) {
        NotificationManagerCompat.from(context.getApplicationContext()).cancel(NOTIFICATION_ID);
    }

    /**
     * Public so that callers can create the channel ahead of the first call; if the channel
     * already exists it returns without changes, so importance or visibility the user changed on
     * it is kept.
     */
    public static void ensureChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Incoming calls",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("Shows incoming calls on the Zeson Dialer call screen");
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Logs -1 as the importance when the manager or the channel is missing.
     */
    private static void logIncomingNotificationState(Context context, boolean fullScreenAllowed) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL_ID);
        int importance = channel == null ? -1 : channel.getImportance();
        boolean enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        Log.i("Zeson Dialer", "Incoming notification: enabled=" + enabled
                + " channelImportance=" + importance
                + " fullScreenAllowed=" + fullScreenAllowed);
    }

    /**
     * Reads back the active notifications to confirm that ours was posted and whether the system
     * kept its full-screen intent; it stops at the first one with our id.
     */
    private static void logPostedNotificationState(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            Log.i("Zeson Dialer", "Incoming notification posted=false fullScreenAttached=false channelId=null");
            return;
        }

        boolean posted = false;
        boolean fullScreenAttached = false;
        String channelId = null;
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() != NOTIFICATION_ID) {
                continue;
            }

            posted = true;
            Notification built = notification.getNotification();
            fullScreenAttached = built.fullScreenIntent != null;
            channelId = built.getChannelId();
            break;
        }

        Log.i("Zeson Dialer", "Incoming notification posted=" + posted
                + " fullScreenAttached=" + fullScreenAttached
                + " channelId=" + channelId);
    }
}
