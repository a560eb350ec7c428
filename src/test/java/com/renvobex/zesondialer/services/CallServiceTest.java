/*
 * Tests for CallService (J14) and the incoming-call notification with its Answer and Decline
 * actions (J15), with Telecom's stand-in adding the calls: the ringing caller's notification,
 * answering into the in-call screen, declining, a second ringing call, an outgoing call added
 * connecting that opens the screen once it dials, and a call waiting for a SIM placed again on one.
 */
package com.renvobex.zesondialer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.widget.TextView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.activities.InCallActivity;
import com.renvobex.zesondialer.activities.MainActivityTest;
import com.renvobex.zesondialer.stubs.TelecomStub;
import com.renvobex.zesondialer.utils.CallStateManager;
import com.renvobex.zesondialer.utils.IncomingCallNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;

import java.util.List;

/**
 * Robolectric shadows NotificationManager and TelecomManager, so the tests can read the
 * notifications the app posts and the outgoing calls it places without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CallServiceTest {

    /**
     * A new TelecomStub is made for each test; its ring, addCall, setState and dialPlacedCall
     * calls are what drive the app's call handling here.
     */
    private TelecomStub telecom;
    /**
     * This manager is only read through its Robolectric shadow, to list what the app has posted.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // TestHost.start runs before TestHost.app() is read, and before the TelecomStub and the
        // notification manager are obtained.
        TestHost.start();
        telecom = new TelecomStub();
        notifications = TestHost.app().getSystemService(NotificationManager.class);
    }

    /** The incoming-call notification, or null when none is posted. */
    private Notification incoming() {
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        // At most one notification may be posted at any time, so a second ringing call must
        // replace the first caller's notification rather than add one beside it.
        assertTrue(posted.size() <= 1);
        return posted.isEmpty() ? null : posted.get(0);
    }

    private static String title(Notification notification) {
        // If the notification has no title, getCharSequence gives null and toString throws, which
        // fails the test.
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /** Carries out a notification action as the system does, delivering its broadcast. */
    private static void tap(Notification notification, String extra) {
        // The typed getParcelable(key, Class) overload reads the action's PendingIntent out of the
        // call-style extras.
        PendingIntent action = notification.extras.getParcelable(extra, PendingIntent.class);
        // getSavedIntent gives the Intent the PendingIntent was built with, and it is handed
        // straight to a new receiver. The idle(10) that follows lets work the receiver posts to
        // the main looper run before the test asserts.
        new IncomingCallActionReceiver().onReceive(TestHost.app(), shadowOf(action).getSavedIntent());
        TestHost.idle(10);
    }

    private List<OutgoingCallRecord> placed() {
        // Lists, in order, every call placed through the shadowed TelecomManager, with its address
        // and extras.
        return shadowOf(TestHost.app().getSystemService(TelecomManager.class)).getAllOutgoingCalls();
    }

    @Test
    public void ringingCallIsOfferedAndAnswerOpensTheScreenConnected() {
        // The contact is added before the call rings, so its number resolves to "Ann" in the
        // notification title and later on the in-call screen.
        TestHost.addContact("Ann", "5550111");
        Call call = telecom.ring("5550111");

        Notification notification = incoming();
        assertNotNull(notification);
        assertEquals(IncomingCallNotification.CHANNEL_ID, notification.getChannelId());
        assertEquals("Ann", title(notification));
        // While the call only rings, the notification offers it and the in-call screen has not
        // been started.
        assertNull(TestHost.nextStarted(InCallActivity.class));

        // Answering makes the call active, takes the notification down and starts InCallActivity
        // with the "incoming" extra set to true.
        tap(notification, Notification.EXTRA_ANSWER_INTENT);
        assertEquals(Call.STATE_ACTIVE, call.getState());
        assertNull(incoming());
        Intent screenIntent = TestHost.nextStarted(InCallActivity.class);
        assertNotNull(screenIntent);
        assertTrue(screenIntent.getBooleanExtra("incoming", false));
        // The screen is built from the very intent that was started. setup() runs it to resumed,
        // and idle(10) lets its posted updates reach the views before they are read.
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, screenIntent)
                .setup().get();
        TestHost.idle(10);
        assertEquals("Ann", ((TextView) screen.findViewById(R.id.incallName)).getText().toString());
        assertEquals(screen.getString(R.string.incall_status_connected),
                ((TextView) screen.findViewById(R.id.tvCallStatus)).getText().toString());
    }

    /**
     * The shadow from MainActivityTest stands in for the full-screen permission check; its static
     * allowed flag decides the answer.
     */
    @Test
    @Config(shadows = MainActivityTest.FullScreenShadow.class)
    public void secondRingingCallTakesTheNotificationOverAndDeclineHandsItBack() {
        TestHost.addContact("Ann", "5550111");
        TestHost.addContact("Cid", "5550122");
        // Without full-screen access each call notification still carries the full-screen
        // intent, which the system requires of a call-style notification.
        MainActivityTest.FullScreenShadow.allowed = false;
        Call first = telecom.ring("5550111");
        assertNotNull(incoming().fullScreenIntent);
        // The second ringing call takes over the only notification, so the title now names the
        // newer caller, Cid.
        Call second = telecom.ring("5550122");
        assertEquals("Cid", title(incoming()));

        // Decline acts on the call that the notification shows, here the second one. It ends that
        // call with DisconnectCause.REJECTED, and the notification returns to Ann's call, which is
        // still ringing.
        tap(incoming(), Notification.EXTRA_DECLINE_INTENT);
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        assertEquals(DisconnectCause.REJECTED, second.getDetails().getDisconnectCause().getCode());
        assertEquals("Ann", title(incoming()));

        // Declining the first call too leaves no notification, and neither decline ever started
        // the in-call screen.
        tap(incoming(), Notification.EXTRA_DECLINE_INTENT);
        assertEquals(Call.STATE_DISCONNECTED, first.getState());
        assertNull(incoming());
        assertNull(TestHost.nextStarted(InCallActivity.class));
    }

    @Test
    public void outgoingCallAddedConnectingOpensTheScreenOnceItDials() {
        TestHost.addContact("Dee", "6465550103");
        // addSim(1, 0) registers subscription 1 in slot 0 and returns its account. A call that is
        // still connecting does not yet start the screen.
        Call call = telecom.addCall("6465550103", Call.STATE_CONNECTING, TestHost.addSim(1, 0));
        assertNull(TestHost.nextStarted(InCallActivity.class));

        // Only the move to DIALING starts the screen. The intent carries the number as added and
        // the contact's name, Dee.
        telecom.setState(call, Call.STATE_DIALING);
        Intent screenIntent = TestHost.nextStarted(InCallActivity.class);
        assertEquals("6465550103", screenIntent.getStringExtra("number"));
        assertEquals("Dee", screenIntent.getStringExtra("name"));
    }

    @Test
    public void callAddedWaitingForASimIsPlacedAgainOnOne() {
        PhoneAccountHandle sim = TestHost.addSim(1, 0);
        // The call is added already waiting for an account, with none given. There is exactly one
        // SIM for it to be placed on again.
        telecom.addCall("5550133", Call.STATE_SELECT_PHONE_ACCOUNT, null);

        // Dismissed and removed while it was being added.
        assertTrue(CallStateManager.get().getCalls().isEmpty());
        // Exactly one new call is placed, to tel:5550133, and the only SIM's account is named in
        // EXTRA_PHONE_ACCOUNT_HANDLE.
        assertEquals(1, placed().size());
        assertEquals("tel:5550133", placed().get(0).address.toString());
        assertEquals(sim, placed().get(0).extras.getParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class));

        // Once the re-placed call dials, the in-call screen follows it.
        Call replaced = telecom.dialPlacedCall();
        Intent screenIntent = TestHost.nextStarted(InCallActivity.class);
        // The number extra holds the digits as placed, without grouping.
        assertEquals("5550133", screenIntent.getStringExtra("number"));
        InCallActivity screen = Robolectric.buildActivity(InCallActivity.class, screenIntent)
                .setup().get();
        TestHost.idle(10);
        assertEquals(Call.STATE_DIALING, replaced.getState());
        // No contact has this number, so the name view shows the number grouped as dialed,
        // 555-0133.
        assertEquals("555-0133", ((TextView) screen.findViewById(R.id.incallName)).getText().toString());
        // A call that is dialing shows the calling status, not the connected status seen after
        // answering.
        assertEquals(screen.getString(R.string.incall_status_calling),
                ((TextView) screen.findViewById(R.id.tvCallStatus)).getText().toString());
    }

    @Test
    public void callThatStartsWaitingForASimIsPlacedAgainOnOne() {
        PhoneAccountHandle sim = TestHost.addSim(1, 0);
        Call call = telecom.addCall("5550133", Call.STATE_CONNECTING, null);
        // A call that connects with no account is left alone while it is connecting; nothing is
        // placed again.
        assertTrue(placed().isEmpty());

        // Once the call switches to SELECT_PHONE_ACCOUNT, it is disconnected and placed again
        // exactly once, on the one SIM's account.
        telecom.setState(call, Call.STATE_SELECT_PHONE_ACCOUNT);
        assertEquals(Call.STATE_DISCONNECTED, call.getState());
        assertEquals(1, placed().size());
        assertEquals(sim, placed().get(0).extras.getParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class));
    }
}
