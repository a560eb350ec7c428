/*
 * Default-phone gate (J2): the dialer-role request goes out on its own once, the gate stays while
 * the role is missing and opens MainActivity once when it is held, and with no activity to take
 * the request the button shows the gate_failed toast.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts from a fresh TestHost with the dialer role not held, so the gate has a reason
 * to stay open and to ask for the role. The first test grants the role partway through to reach
 * the path where MainActivity opens.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultPhoneGateActivityTest {

    /**
     * Kept so a test can drive later lifecycle steps such as pause, resume and recreate on the
     * same gate after openGate. Only openGate sets it.
     */
    private ActivityController<DefaultPhoneGateActivity> controller;
    /**
     * Points to the current activity instance. The recreation test replaces it with the instance
     * rebuilt by controller.recreate().
     */
    private DefaultPhoneGateActivity gate;

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.setDialerRole(false);
    }

    private void openGate() {
        // setup() runs the launch through create, start and resume, so a request the gate makes on
        // its own at start is already recorded before any assertion reads it.
        controller = Robolectric.buildActivity(DefaultPhoneGateActivity.class).setup();
        gate = controller.get();
        TestHost.idle(100);
    }

    /** Installs a system activity that takes the role request. */
    private static void installRoleRequestHandler() {
        // The handler is registered in the package the package manager reports as the permission
        // controller, where a role request resolves. Its filter for ACTION_REQUEST_ROLE is what
        // lets the request find an activity.
        ComponentName handler = new ComponentName(TestHost.app().getPackageManager()
                .getPermissionControllerPackageName(), "RequestRoleActivity");
        // The failure-toast test never calls this helper, so in that test the role request
        // resolves to no activity.
        shadowOf(TestHost.app().getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(TestHost.app().getPackageManager()).addIntentFilterForActivity(handler,
                new IntentFilter(RoleManager.ACTION_REQUEST_ROLE));
    }

    @Test
    public void requestsRoleOnItsOwnAndOpensMainOnceHeld() {
        installRoleRequestHandler();
        openGate();
        // getNextStartedActivityForResult takes the entry out of the queue, so the null check that
        // follows shows that exactly one request for a result was made at start.
        ShadowActivity.IntentForResult request = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());
        assertEquals(RoleManager.ROLE_DIALER, request.intent.getStringExtra(Intent.EXTRA_ROLE_NAME));
        assertNull(shadowOf(gate).getNextStartedActivityForResult());
        // The same request also sits in the plain started-activity queue. Taking it here empties
        // that queue, so later null checks see only starts made afterwards.
        assertEquals(request.intent, shadowOf(gate).getNextStartedActivity());

        // Refused: the gate stays.
        shadowOf(gate).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // Pausing and resuming repeats the return from the role screen. With the role still
        // missing, resume must neither ask again nor finish the gate.
        controller.pause().resume();
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());

        // Granted: the result and the resume that follows open MainActivity once.
        TestHost.setDialerRole(true);
        shadowOf(gate).receiveResult(request.intent, Activity.RESULT_OK, null);
        // Both the OK result and this resume see the role held. The single MainActivity start,
        // followed by a null, shows that the second trigger does not open it again.
        controller.pause().resume();
        assertEquals(MainActivity.class.getName(),
                shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertTrue(gate.isFinishing());
    }

    @Test
    public void recreatedGateDoesNotAskAgainOnItsOwn() {
        installRoleRequestHandler();
        openGate();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE,
                shadowOf(gate).getNextStartedActivityForResult().intent.getAction());
        // recreate() destroys the activity and builds a new one from its saved state, so the gate
        // has to remember across recreation that it already asked. The new instance is read from
        // the controller.
        gate = controller.recreate().get();
        TestHost.idle(100);
        // The first request was already taken from the queue above, so null here means the
        // recreated gate made no new request of its own.
        assertNull(shadowOf(gate).getNextStartedActivityForResult());
    }

    @Test
    public void buttonShowsFailureToastWhenNothingTakesTheRequest() {
        // No role handler is installed, so the role request has no activity to go to.
        openGate();
        // One toast is already counted after opening, so the click is judged by the count rising
        // from one to two.
        assertEquals(1, ShadowToast.shownToastCount());
        gate.findViewById(R.id.btnSetDefault).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(gate.getString(R.string.gate_failed), ShadowToast.getTextOfLatestToast());
        // No activity was started and the gate did not finish, so after the failure the user stays
        // on the gate.
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.isFinishing());
    }
}
