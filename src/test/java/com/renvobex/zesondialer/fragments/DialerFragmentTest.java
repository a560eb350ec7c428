/*
 * Tests for the keypad (J5) and placing a call from it (J6): keys, backspace and clear, tone and
 * vibration as set, T9 suggestions, redial, and the call button's gates (CALL_PHONE, dialer role,
 * SIM choice) up to TelecomManager.placeCall and the in-call screen. The keypad is reached through
 * MainActivity's bottom navigation; the screen is tall enough for the suggestion list to lay out.
 */
package com.renvobex.zesondialer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.ToneGenerator;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.activities.InCallActivity;
import com.renvobex.zesondialer.activities.MainActivity;
import com.renvobex.zesondialer.repository.SettingsRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager.OutgoingCallRecord;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/**
 * Tests arrange contacts, SIMs, settings and permissions on TestHost first and then open the
 * keypad. The dialer role is dropped only after the keypad opens, in the tests that need that.
 * Placed calls are read back from the shadow TelecomManager's records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class DialerFragmentTest {

    /** Key characters in the order of dk1 to dk12. */
    private static final String KEYS = "123456789*0#";
    /**
     * Indexes match the character positions in KEYS. For example, KEYS.indexOf('0') is 10, which
     * picks dk11, and '#' at 11 picks dk12.
     */
    private static final int[] KEY_IDS = {R.id.dk1, R.id.dk2, R.id.dk3, R.id.dk4, R.id.dk5,
            R.id.dk6, R.id.dk7, R.id.dk8, R.id.dk9, R.id.dk10, R.id.dk11, R.id.dk12};

    /**
     * main and keypad are set by openKeypad; telecom is set in setUp.
     */
    private MainActivity main;
    private View keypad;
    private TelecomManager telecom;

    @Before
    public void setUp() {
        TestHost.start();
        // The app's TelecomManager; its shadow records each placeCall made from the keypad.
        telecom = TestHost.app().getSystemService(TelecomManager.class);
    }

    /** Starts MainActivity and selects the keypad tab, as the user does. */
    private void openKeypad() {
        // setup() runs the whole lifecycle up to resume before the tab is switched.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_keypad);
        TestHost.idle(500);
        // requireView throws if the dialer fragment has no view by now, so a keypad that fails to
        // open stops the test here.
        keypad = main.getSupportFragmentManager().findFragmentByTag("dialer").requireView();
    }

    private View key(char c) {
        // The dk view holds the clickable dialKeyBtn, and clicks must go to that inner button.
        return keypad.findViewById(KEY_IDS[KEYS.indexOf(c)]).findViewById(R.id.dialKeyBtn);
    }

    private void press(String keys) {
        // All keys are clicked first, then one idle lets work posted by the clicks, such as
        // suggestion lookups, run.
        for (char c : keys.toCharArray()) key(c).performClick();
        TestHost.idle(300);
    }

    private TextView display() {
        return keypad.findViewById(R.id.tvDialedNumber);
    }

    private void call(String keys) {
        press(keys);
        // btnCallFab is the call button; the idle after it lets any dialog, toast or call it
        // triggers appear.
        keypad.findViewById(R.id.btnCallFab).performClick();
        TestHost.idle(300);
    }

    private List<OutgoingCallRecord> placed() {
        return shadowOf(telecom).getAllOutgoingCalls();
    }

    private static PhoneAccountHandle account(OutgoingCallRecord record) {
        // The chosen SIM travels in the call extras under EXTRA_PHONE_ACCOUNT_HANDLE.
        return record.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE,
                PhoneAccountHandle.class);
    }

    /** The activities started since the last call, by class name. */
    private static boolean startedInCall() {
        // Drains the whole started-activity queue, so a later call sees only newer starts. It
        // returns true when any drained intent names InCallActivity.
        Intent next;
        boolean found = false;
        while ((next = shadowOf(TestHost.app()).getNextStartedActivity()) != null) {
            // Intents with no component are counted as not in-call rather than dereferenced.
            found |= next.getComponent() != null
                    && InCallActivity.class.getName().equals(next.getComponent().getClassName());
        }
        return found;
    }

    private RecyclerView suggestions() {
        return keypad.findViewById(R.id.rvT9Suggestions);
    }

    @Test
    public void keysBackspaceAndLongPressesEditTheNumber() {
        openKeypad();
        press("555");
        assertEquals("555", display().getText().toString());

        // Backspace removes only the last digit: "555" becomes "55".
        keypad.findViewById(R.id.btnBackspace).performClick();
        assertEquals("55", display().getText().toString());
        // performLongClick returns false, so no handler consumes a long press on key 5.
        assertFalse(key('5').performLongClick());
        // A long press on backspace clears the whole number. Backspace then goes INVISIBLE rather
        // than GONE, so it keeps its space in the layout.
        keypad.findViewById(R.id.btnBackspace).performLongClick();
        assertEquals("", display().getText().toString());
        assertEquals(View.INVISIBLE, keypad.findViewById(R.id.btnBackspace).getVisibility());

        // A long press on 0 enters "+" instead of a digit.
        key('0').performLongClick();
        assertEquals("+", display().getText().toString());
    }

    @Test
    public void toneAndVibrationFollowTheSettings() {
        // The settings are written through a separate SettingsRepository, and changed again
        // between presses, so each press must read them fresh.
        SettingsRepository settings = new SettingsRepository(TestHost.app());
        settings.setDialPadSoundEnabled(true);
        settings.setVibrationEnabled(false);
        openKeypad();

        press("5");
        // Pressing 5 with sound on plays exactly one DTMF 5 tone, and with vibration off there is
        // no KEYBOARD_TAP.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(ToneGenerator.TONE_DTMF_5, ShadowToneGenerator.getPlayedTones().get(0).type());
        assertFalse(shadowOf(keypad).lastHapticFeedbackPerformed()
                == HapticFeedbackConstants.KEYBOARD_TAP);

        settings.setDialPadSoundEnabled(false);
        settings.setVibrationEnabled(true);
        press("6");
        // The tone count stays at 1, because pressing 6 with sound off adds no tone; the haptic
        // tap now appears.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP,
                shadowOf(keypad).lastHapticFeedbackPerformed());
    }

    @Test
    public void t9SuggestsAtMostFourContactsAndTappingOneFillsItsNumber() {
        // "262" matches letters on keys 2-6-2: Bob, Bobby, Cobalt and Coby spell B/C, O, B, and
        // Coco spells C, O, C. That makes five matches, while Zed does not match, so the count of
        // 4 shows the cap.
        TestHost.addContact("Bob", "555-0101");
        for (String name : new String[] {"Bobby", "Cobalt", "Coby", "Coco", "Zed"}) {
            TestHost.addContact(name, "555-0199");
        }
        openKeypad();

        press("262");
        // Suggestions arrive asynchronously, so the test waits for any before checking the count.
        TestHost.waitFor(() -> suggestions().getAdapter().getItemCount() > 0);
        assertEquals(4, suggestions().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, suggestions().getVisibility());
        View bob = suggestions().getChildAt(0);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.t9Name)).getText().toString());

        bob.performClick();
        TestHost.idle(300);
        // Tapping a suggestion fills the display with that contact's number as stored, dashes
        // included.
        assertEquals("555-0101", display().getText().toString());
    }

    @Test
    public void tappingTheNumberRedialsTheLastNumber() {
        TestHost.addSim(1, 0);
        openKeypad();
        // With nothing dialed yet, tapping the empty display toasts and places no call.
        display().performClick();
        assertEquals(main.getString(R.string.dialer_no_last_number),
                ShadowToast.getTextOfLatestToast());
        assertTrue(placed().isEmpty());

        call("5550100");
        // The display is cleared before tapping it, so the second call comes from redial and not
        // from digits still shown. The redialed number returns to the display in its dashed form.
        keypad.findViewById(R.id.btnBackspace).performLongClick();
        display().performClick();
        TestHost.idle(300);
        assertEquals(2, placed().size());
        assertEquals("tel:5550100", placed().get(1).address.toString());
        assertEquals("555-0100", display().getText().toString());
    }

    @Test
    public void callOnTheOnlySimGoesToTelecomAndOpensTheInCallScreen() {
        TestHost.addContact("Bob", "5550100");
        PhoneAccountHandle sim = TestHost.addSim(1, 0);
        openKeypad();
        press("555");
        // Waiting for the single suggestion ensures the contact has loaded before the call, so the
        // in-call intent can carry the name "Bob".
        TestHost.waitFor(() -> suggestions().getAdapter().getItemCount() == 1);

        call("0100");
        OutgoingCallRecord record = placed().get(0);
        assertEquals(1, placed().size());
        assertEquals("tel:5550100", record.address.toString());
        assertEquals(sim, account(record));
        Intent inCall = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals("5550100", inCall.getStringExtra("number"));
        assertEquals("Bob", inCall.getStringExtra("name"));
    }

    @Test
    public void twoSimsAskWhichOneAndUseTheChosenSim() {
        TestHost.addSim(1, 0);
        PhoneAccountHandle second = TestHost.addSim(2, 1);
        openKeypad();
        call("5550100");
        // With two SIMs and no saved choice, no call is placed until a SIM is picked in the
        // dialog.
        assertTrue(placed().isEmpty());

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup rows = dialog.findViewById(R.id.simOptionsContainer);
        assertEquals(2, rows.getChildCount());
        assertEquals("SIM 2", ((TextView) rows.getChildAt(1).findViewById(R.id.simTitle))
                .getText().toString());
        // Picking the second row dismisses the dialog and places the call on that SIM's handle.
        rows.getChildAt(1).performClick();
        TestHost.idle(300);
        assertFalse(dialog.isShowing());
        assertEquals(second, account(placed().get(0)));
    }

    @Test
    public void savedDefaultSimIsUsedWithoutAsking() {
        TestHost.addSim(1, 0);
        PhoneAccountHandle second = TestHost.addSim(2, 1);
        // A saved default of 2 selects the second SIM, so no dialog appears.
        new SettingsRepository(TestHost.app()).setDefaultSimChoice(2);
        openKeypad();
        call("5550100");

        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(1, placed().size());
        assertEquals(second, account(placed().get(0)));
    }

    @Test
    public void noActiveSimPlacesNoCall() {
        // No SIM was added, so the call button only toasts.
        openKeypad();
        call("5550100");
        assertEquals(main.getString(R.string.sim_no_active), ShadowToast.getTextOfLatestToast());
        assertTrue(placed().isEmpty());
    }

    @Test
    public void mmiCodeIsPlacedWithoutTheInCallScreen() {
        TestHost.addSim(1, 0);
        openKeypad();
        // Drains the starts made while opening, so only starts caused by the MMI call are checked
        // below.
        startedInCall();
        call("*#06#");
        assertEquals(1, placed().size());
        assertEquals("*#06#", placed().get(0).address.getSchemeSpecificPart());
        assertFalse(startedInCall());
    }

    @Test
    public void missingCallPermissionIsRequestedRefusalToastsAndTheCallGoesOnOnceGranted() {
        TestHost.addSim(1, 0);
        TestHost.deny(Manifest.permission.CALL_PHONE);
        openKeypad();

        // The user refused it when MainActivity asked at start.
        ShadowActivity.PermissionsRequest atStart = shadowOf(main).getLastRequestedPermission();
        // Refuses every permission that MainActivity asked for at start.
        int[] refused = new int[atStart.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        answer(atStart, refused);

        call("5550100");
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Pressing call asks for CALL_PHONE alone.
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE),
                Arrays.asList(request.requestedPermissions));
        assertTrue(placed().isEmpty());

        // Refused: a toast and no call. Pressing call again asks again.
        answer(request, PackageManager.PERMISSION_DENIED);
        assertEquals(main.getString(R.string.dialer_no_permission),
                ShadowToast.getTextOfLatestToast());
        assertTrue(placed().isEmpty());
        // No keys are pressed: the number is still on the display, so only the call button is
        // tapped, and it asks again.
        call("");
        request = shadowOf(main).getLastRequestedPermission();

        // The host grants the permission before the answer is delivered, so any later check of the
        // permission state also sees it granted. The call then goes ahead with the original
        // number.
        TestHost.grant(Manifest.permission.CALL_PHONE);
        answer(request, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, placed().size());
        assertEquals("tel:5550100", placed().get(0).address.toString());
    }

    @Test
    public void callPermissionGrantedWithoutTheDialerRoleStillAsksForTheRole() {
        TestHost.addSim(1, 0);
        TestHost.deny(Manifest.permission.CALL_PHONE);
        openKeypad();
        TestHost.setDialerRole(false);
        // The start-time request is refused here, so the only grant comes through the call
        // button's own request.
        answer(shadowOf(main).getLastRequestedPermission(), PackageManager.PERMISSION_DENIED);

        call("5550100");
        TestHost.grant(Manifest.permission.CALL_PHONE);
        // Once CALL_PHONE is granted but the role is missing, the role prompt is shown instead of
        // a call.
        answer(shadowOf(main).getLastRequestedPermission(), PackageManager.PERMISSION_GRANTED);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialer_set_default_dialog_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertTrue(placed().isEmpty());
    }

    /** Answers the activity's permission request as the system does, which ends the request. */
    private void answer(ShadowActivity.PermissionsRequest request, int... results) {
        // While this framework flag is set, Activity does not start a new permission request.
        // Clearing it lets the later asks in these tests be recorded.
        ReflectionHelpers.setField(Activity.class, main, "mHasCurrentPermissionsRequest", false);
        // Delivers the results with the request's own code and permission list, as the system
        // would.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        TestHost.idle(300);
    }

    @Test
    public void withoutTheDialerRoleThePromptAsksForItAndTheCallGoesOnOnceHeld() {
        TestHost.addSim(1, 0);
        openKeypad();
        TestHost.setDialerRole(false);

        call("5550100");
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.dialer_set_default_dialog_message),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        assertTrue(placed().isEmpty());

        // The positive button starts the role request for a result. The role is set as held before
        // RESULT_OK comes back, and the call is then placed exactly once.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(300);
        Intent roleRequest = shadowOf(main).getNextStartedActivityForResult().intent;
        TestHost.setDialerRole(true);
        shadowOf(main).receiveResult(roleRequest, Activity.RESULT_OK, null);
        TestHost.idle(300);
        assertEquals(1, placed().size());
    }
}
