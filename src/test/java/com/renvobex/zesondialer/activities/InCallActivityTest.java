/*
 * Tests for the in-call screen (J13): a call placed from the keypad followed from calling to
 * connected, a second call made through Add call and the held call taken back, its controls
 * reaching Telecom's stand-in (mute, speaker, hold, DTMF, end), the status shown for each call
 * state and disconnect cause, auto-redial of a busy call, and a caller without a number.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telecom.Call;
import android.telecom.CallAudioState;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.stubs.TelecomStub;
import com.renvobex.zesondialer.utils.CallStateManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;

import java.util.List;

/**
 * Every test starts with one SIM and a new TelecomStub. open stores screenController, which
 * deliverNext reuses, so open must run before deliverNext.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallActivityTest {

    /**
     * Drives the calls by adding, ringing, dialing the placed call, setting states and ending with
     * a cause. The tests also read mute, audio route and sent DTMF digits back through it.
     */
    private TelecomStub telecom;
    /**
     * Phone account of the one SIM added in setUp. Calls added through telecom use it, and the
     * redial test checks that the redial names it too.
     */
    private PhoneAccountHandle sim;
    private ActivityController<InCallActivity> screenController;

    @Before
    public void setUp() {
        TestHost.start();
        sim = TestHost.addSim(1, 0);
        telecom = new TelecomStub();
    }

    /** Dials number on the keypad tab and opens the in-call screen the app asked for. */
    private InCallActivity callFromKeypad(String number) {
        // A fresh MainActivity is built for each call. The screen opened is whatever in-call
        // intent the app started, read through TestHost.nextStarted.
        keypadCall(Robolectric.buildActivity(MainActivity.class).setup().get(), number);
        return open(TestHost.nextStarted(InCallActivity.class));
    }

    private static void keypadCall(MainActivity main, String number) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_keypad);
        TestHost.idle(500);
        // requireView throws if the dialer fragment has no view yet.
        View keypad = main.getSupportFragmentManager().findFragmentByTag("dialer").requireView();
        for (char c : number.toCharArray()) {
            // Each key cell is a layout holding its own dialKeyBtn, so the click goes to that
            // inner button rather than to the cell.
            keypad.findViewById(keyId(c)).findViewById(R.id.dialKeyBtn).performClick();
        }
        keypad.findViewById(R.id.btnCallFab).performClick();
        TestHost.idle(300);
    }

    /**
     * Maps a keypad character to its cell id through its index in the string 123456789*0#, so the
     * ids run in keypad order with * at dk10, 0 at dk11 and # at dk12. For example, '0' has index
     * 10, which gives dk11. Any other character gives index -1 and throws
     * ArrayIndexOutOfBoundsException.
     */
    private static int keyId(char c) {
        int[] ids = {R.id.dk1, R.id.dk2, R.id.dk3, R.id.dk4, R.id.dk5, R.id.dk6, R.id.dk7,
                R.id.dk8, R.id.dk9, R.id.dk10, R.id.dk11, R.id.dk12};
        return ids["123456789*0#".indexOf(c)];
    }

    private InCallActivity open(Intent intent) {
        // The controller is kept so that later intents go to this same screen instance instead of
        // a new one.
        screenController = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        TestHost.idle(10);
        return screenController.get();
    }

    /** Hands the next in-call intent to the open screen, as its singleTop launch mode does. */
    private void deliverNext() {
        // newIntent passes the intent to onNewIntent on the running screen, so the screen must
        // update in place to the newest call.
        screenController.newIntent(TestHost.nextStarted(InCallActivity.class));
        TestHost.idle(10);
    }

    private static String text(InCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Every call the app placed through TelecomManager, as recorded by the Robolectric shadow.
     * Only the redial tests count them.
     */
    private List<OutgoingCallRecord> placed() {
        return shadowOf(TestHost.app().getSystemService(TelecomManager.class)).getAllOutgoingCalls();
    }

    /** Adds an outgoing call on the SIM and opens the screen CallService asks for. */
    private InCallActivity dial(String number) {
        // The added call becomes the one CallStateManager reports as active, which the tests that
        // call dial read next.
        telecom.addCall(number, Call.STATE_DIALING, sim);
        return open(TestHost.nextStarted(InCallActivity.class));
    }

    /** The end status stays up for a moment, then the screen closes. */
    private static void assertCloses(InCallActivity screen) {
        // The tests rely on the screen finishing within this 2000 ms idle after its end status
        // appears.
        TestHost.idle(2000);
        assertTrue(screen.isFinishing());
    }

    private static void checkStatus(InCallActivity screen, int status) {
        assertEquals(screen.getString(status), text(screen, R.id.tvCallStatus));
    }

    @Test
    public void keypadCallIsFollowedFromCallingToConnectedAndEnded() {
        TestHost.addContact("Bob", "5550100");
        // The name comes from the contact added above, matched by the dialed number, and is shown
        // before Telecom reports any call.
        InCallActivity screen = callFromKeypad("5550100");
        assertEquals("Bob", text(screen, R.id.incallName));
        checkStatus(screen, R.string.incall_status_calling);

        // dialPlacedCall makes a live call out of the outgoing call the app placed. The screen is
        // told about it through the intent that deliverNext passes on.
        Call call = telecom.dialPlacedCall();
        deliverNext();
        assertEquals("Bob", text(screen, R.id.incallName));
        // The status stays at calling until the call is active, so the new intent must not reset
        // the name or the status.
        checkStatus(screen, R.string.incall_status_calling);

        telecom.setState(call, Call.STATE_ACTIVE);
        checkStatus(screen, R.string.incall_status_connected);
        TextView timer = screen.findViewById(R.id.tvCallTimer);
        assertEquals(View.VISIBLE, timer.getVisibility());
        // The timer text is saved and compared after 3000 ms of idle to show that it ticks. Equal
        // texts would mean the timer is not updating.
        String start = timer.getText().toString();
        TestHost.idle(3000);
        assertFalse(start.equals(timer.getText().toString()));

        screen.findViewById(R.id.btnEndCall).performClick();
        TestHost.idle(10);
        // End reaches the Call itself, and the screen shows the ended status before assertCloses
        // sees it finish.
        assertEquals(Call.STATE_DISCONNECTED, call.getState());
        checkStatus(screen, R.string.incall_status_ended);
        assertCloses(screen);
    }

    @Test
    public void addedCallTakesTheScreenAndHandsItBackToTheHeldCall() {
        TestHost.addContact("Ann", "5550111");
        TestHost.addContact("Bob", "5550100");
        InCallActivity screen = callFromKeypad("5550111");
        Call first = telecom.dialPlacedCall();
        deliverNext();
        telecom.setState(first, Call.STATE_ACTIVE);

        // Add call starts MainActivity, and the intent read through nextStarted builds the
        // instance whose keypad dials the second number.
        screen.findViewById(R.id.btnAddCall).performClick();
        keypadCall(Robolectric.buildActivity(MainActivity.class,
                TestHost.nextStarted(MainActivity.class)).setup().get(), "5550100");
        // Two deliveries follow. The first passes on the in-call intent from the keypad call, and
        // the second passes on the one raised after dialPlacedCall.
        deliverNext();
        Call second = telecom.dialPlacedCall();
        deliverNext();
        // Placing the second call puts the first on hold, and the screen switches to the newer
        // call.
        assertEquals(Call.STATE_HOLDING, first.getState());
        assertEquals("Bob", text(screen, R.id.incallName));
        checkStatus(screen, R.string.incall_status_calling);

        screen.findViewById(R.id.btnEndCall).performClick();
        // After the second call ends, the screen is idled past its end delay and must stay open,
        // because the held call remains and takes the screen back.
        TestHost.idle(2000);
        assertEquals(Call.STATE_DISCONNECTED, second.getState());
        assertEquals(Call.STATE_HOLDING, first.getState());
        assertFalse(screen.isFinishing());
        assertEquals("Ann", text(screen, R.id.incallName));
        checkStatus(screen, R.string.incall_status_on_hold);

        // Hold on a held call resumes it, so the status returns to connected.
        screen.findViewById(R.id.btnHold).performClick();
        TestHost.idle(10);
        checkStatus(screen, R.string.incall_status_connected);
        screen.findViewById(R.id.btnEndCall).performClick();
        TestHost.idle(10);
        assertEquals(Call.STATE_DISCONNECTED, first.getState());
        assertCloses(screen);
    }

    @Test
    public void muteSpeakerHoldAndKeypadReachTheCall() {
        InCallActivity screen = dial("5550100");
        Call call = CallStateManager.get().getActiveCall();
        telecom.setState(call, Call.STATE_ACTIVE);

        // Each control is clicked twice to check both directions. The mute button label switches
        // between mute and unmute to match.
        screen.findViewById(R.id.btnMute).performClick();
        TestHost.idle(10);
        assertTrue(telecom.audioState().isMuted());
        assertEquals(screen.getString(R.string.incall_action_unmute), text(screen, R.id.btnMute));
        screen.findViewById(R.id.btnMute).performClick();
        TestHost.idle(10);
        assertFalse(telecom.audioState().isMuted());
        assertEquals(screen.getString(R.string.incall_action_mute), text(screen, R.id.btnMute));

        screen.findViewById(R.id.btnSpeaker).performClick();
        TestHost.idle(10);
        // Speaker switches the audio route between ROUTE_SPEAKER and ROUTE_EARPIECE, as reported
        // by telecom.audioState().
        assertEquals(CallAudioState.ROUTE_SPEAKER, telecom.audioState().getRoute());
        screen.findViewById(R.id.btnSpeaker).performClick();
        TestHost.idle(10);
        assertEquals(CallAudioState.ROUTE_EARPIECE, telecom.audioState().getRoute());

        screen.findViewById(R.id.btnHold).performClick();
        TestHost.idle(10);
        assertEquals(Call.STATE_HOLDING, call.getState());
        checkStatus(screen, R.string.incall_status_on_hold);
        screen.findViewById(R.id.btnHold).performClick();
        TestHost.idle(10);
        assertEquals(Call.STATE_ACTIVE, call.getState());

        // The in-call keypad opens as an overlay. Its grid children are in keypad order, so child
        // 0 is 1 and child 11 is #, which gives the DTMF string 1#.
        screen.findViewById(R.id.btnKeypad).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.keypadOverlay).getVisibility());
        ViewGroup grid = screen.findViewById(R.id.keypadGrid);
        grid.getChildAt(0).findViewById(R.id.dialKeyBtn).performClick();
        grid.getChildAt(11).findViewById(R.id.dialKeyBtn).performClick();
        TestHost.idle(10);
        assertEquals("1#", telecom.dtmfDigits(call));
    }

    @Test
    public void statusFollowsTheCallState() {
        InCallActivity screen = dial("5550100");
        Call call = CallStateManager.get().getActiveCall();
        checkStatus(screen, R.string.incall_status_calling);
        // CONNECTING shows the same calling status as DIALING. The two ringing states differ:
        // SIMULATED_RINGING shows ringing with the answer row and no end button, while RINGING
        // shows incoming.
        telecom.setState(call, Call.STATE_CONNECTING);
        checkStatus(screen, R.string.incall_status_calling);
        telecom.setState(call, Call.STATE_SIMULATED_RINGING);
        checkStatus(screen, R.string.incall_status_ringing);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incomingRow).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnEndCall).getVisibility());
        telecom.setState(call, Call.STATE_RINGING);
        checkStatus(screen, R.string.incall_status_incoming);
        // Going from ringing to holding must bring back the timer and the end button and hide the
        // answer row.
        telecom.setState(call, Call.STATE_HOLDING);
        checkStatus(screen, R.string.incall_status_on_hold);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvCallTimer).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.incomingRow).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEndCall).getVisibility());
    }

    @Test
    public void disconnectCauseDecidesTheEndStatus() {
        // Auto-redial is off so that a BUSY cause ends the call instead of placing a new one, and
        // each cause leaves exactly one ended call.
        new SettingsRepository(TestHost.app()).setAutoRedialEnabled(false);
        InCallActivity screen = dial("5550100");
        // Each row pairs a disconnect cause with the status string id it must show. The rows are
        // applied in order, each to a new call.
        int[][] causes = {
                {DisconnectCause.BUSY, R.string.incall_status_busy},
                {DisconnectCause.RESTRICTED, R.string.incall_status_restricted},
                {DisconnectCause.ERROR, R.string.incall_status_failed_start},
                {DisconnectCause.REMOTE, R.string.incall_status_ended},
        };
        Call call = CallStateManager.get().getActiveCall();
        for (int[] cause : causes) {
            telecom.endCall(call, cause[0]);
            checkStatus(screen, cause[1]);
            // The next call takes the screen over from the ended one.
            call = telecom.addCall("5550100", Call.STATE_DIALING, sim);
        }
        // ERROR after the call has been active shows no signal instead of failed start, so the end
        // status for ERROR depends on whether the call connected.
        telecom.setState(call, Call.STATE_ACTIVE);
        telecom.endCall(call, DisconnectCause.ERROR);
        checkStatus(screen, R.string.incall_status_no_signal);
        assertCloses(screen);
    }

    @Test
    public void busyCallIsRedialedOnceWhenAutoRedialIsOn() {
        InCallActivity screen = dial("5550100");
        // The first BUSY end places exactly one new call to the same number through the same SIM's
        // account.
        telecom.endCall(CallStateManager.get().getActiveCall(), DisconnectCause.BUSY);
        assertEquals(1, placed().size());
        assertEquals("tel:5550100", placed().get(0).address.toString());
        assertEquals(sim, placed().get(0).extras.getParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class));
        // The screen stays open past the end delay because the redial is under way.
        TestHost.idle(2000);
        assertFalse(screen.isFinishing());

        // A second BUSY on the redialed call is not redialed again: the count stays at one and the
        // screen closes.
        telecom.endCall(telecom.dialPlacedCall(), DisconnectCause.BUSY);
        assertCloses(screen);
        assertEquals(1, placed().size());
    }

    @Test
    public void busyCallIsNotRedialedWhenAutoRedialIsOff() {
        new SettingsRepository(TestHost.app()).setAutoRedialEnabled(false);
        InCallActivity screen = dial("5550100");
        telecom.endCall(CallStateManager.get().getActiveCall(), DisconnectCause.BUSY);
        assertCloses(screen);
        // With auto-redial off, nothing is placed at all.
        assertTrue(placed().isEmpty());
    }

    @Test
    public void incomingScreenAnswersAndClearsTheNotification() {
        TestHost.addContact("Ann", "5550111");
        // Ringing posts the incoming-call notification, and the test opens the screen from that
        // notification's content intent.
        Call call = telecom.ring("5550111");
        NotificationManager notifications = TestHost.app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // getSavedIntent reads the intent wrapped in the PendingIntent, so the screen opens with
        // exactly what a tap on the notification would send.
        InCallActivity screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Ann", text(screen, R.id.incallName));
        checkStatus(screen, R.string.incall_status_incoming);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incomingRow).getVisibility());

        screen.findViewById(R.id.btnAnswerCall).performClick();
        TestHost.idle(10);
        assertEquals(Call.STATE_ACTIVE, call.getState());
        checkStatus(screen, R.string.incall_status_connected);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnEndCall).getVisibility());
        // Answering also removes the incoming-call notification, leaving none posted.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void answeredCallWithoutANumberShowsUnknownCaller() {
        // With a null number, the shown name falls back to the literal text Unknown caller once
        // the call is answered.
        Call call = telecom.ring(null);
        NotificationManager notifications = TestHost.app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        InCallActivity screen = open(shadowOf(notification.contentIntent).getSavedIntent());
        screen.findViewById(R.id.btnAnswerCall).performClick();
        TestHost.idle(10);
        assertEquals(Call.STATE_ACTIVE, call.getState());
        assertEquals("Unknown caller", text(screen, R.id.incallName));
    }

    @Test
    public void incomingScreenDeclineRejectsTheCallAndCloses() {
        Call call = telecom.ring("5550111");
        // The screen is opened by an explicit ACTION_SHOW_INCOMING_CALL intent with a number extra
        // instead of through the notification.
        InCallActivity screen = open(new Intent(TestHost.app(), InCallActivity.class)
                .setAction(InCallActivity.ACTION_SHOW_INCOMING_CALL).putExtra("number", "5550111"));
        screen.findViewById(R.id.btnDeclineCall).performClick();
        assertCloses(screen);
        // Decline rejects the call, which the call details record as a disconnect cause code of
        // REJECTED rather than an ordinary end.
        assertEquals(DisconnectCause.REJECTED, call.getDetails().getDisconnectCause().getCode());
    }
}
