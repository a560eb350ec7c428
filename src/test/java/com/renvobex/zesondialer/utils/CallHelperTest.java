/*
 * Tests for CallHelper's SIM resolution (J6): which phone account a call goes on, read as a
 * subscription id, a SIM slot index, the default voice SIM or, failing all, the first account.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import com.renvobex.zesondialer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSubscriptionManager;

/**
 * Robolectric's shadowed SubscriptionManager and TelecomManager hold the SIMs that TestHost.addSim
 * registers as a subscription id, a slot and a phone account.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHelperTest {

    private Application app;

    @Before
    public void setUp() {
        TestHost.start();
        app = TestHost.app();
    }

    @Test
    public void requestedSubscriptionIdIsUsedBeforeTheDefaultVoiceSim() {
        // There is a default voice SIM (1), but the requested value 2 names a real subscription,
        // so that subscription's account is chosen.
        TestHost.addSim(1, 0);
        PhoneAccountHandle second = TestHost.addSim(2, 1);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(1);

        assertBothResolve(second, 2);
    }

    /** Both of CallHelper's resolvers pick the same account for the requested value. */
    private void assertBothResolve(PhoneAccountHandle expected, int requested) {
        // Both resolvers are checked with the same input, so they cannot drift apart on these
        // cases.
        assertEquals(expected, CallHelper.findBestAccountHandle(app, requested));
        assertEquals(expected, CallHelper.findAccountHandleForSubscription(app, requested));
    }

    @Test
    public void slotIndexIsReadAsTheSubscriptionInThatSlot() {
        TestHost.addSim(5, 0);
        // 1 is not a subscription id here (the ids are 5 and 7), so it is read as slot 1, which
        // holds subscription 7.
        assertBothResolve(TestHost.addSim(7, 1), 1);
    }

    @Test
    public void defaultVoiceSimComesBeforeTheSlotReadingAndAnyActiveSim() {
        PhoneAccountHandle first = TestHost.addSim(1, 0);
        PhoneAccountHandle second = TestHost.addSim(2, 1);
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(2);

        // Neither 0 nor -1 is a subscription id, and the default voice SIM 2 is used for both. For
        // 0 it wins even though slot 0 holds subscription 1.
        assertEquals(second, CallHelper.findBestAccountHandle(app, 0));
        assertEquals(second, CallHelper.findBestAccountHandle(app, -1));
        // Without a default, an unknown request falls to the first active SIM.
        ShadowSubscriptionManager.setDefaultVoiceSubscriptionId(
                SubscriptionManager.INVALID_SUBSCRIPTION_ID);
        // 9 is neither an id nor a slot, and no default voice SIM is set, so the first active SIM,
        // subscription 1, is used.
        assertBothResolve(first, 9);
    }

    @Test
    public void firstAccountIsUsedWhenNoIdMatchesASubscription() {
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        ComponentName service = new ComponentName("com.example.voip", "VoipService");
        // The SIM's account is unregistered again, leaving only two enabled call-provider accounts
        // that no subscription id can match.
        telecom.unregisterPhoneAccount(TestHost.addSim(1, 0));
        for (String id : new String[] {"sip-a", "sip-b"}) {
            telecom.registerPhoneAccount(PhoneAccount.builder(new PhoneAccountHandle(service, id),
                    id).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).setIsEnabled(true).build());
        }

        // No account is found for the subscription, but placeCall still places the call on the
        // first registered account, sip-a. getOnlyOutgoingCall fails unless exactly one call was
        // placed.
        assertNull(CallHelper.findAccountHandleForSubscription(app, 1));
        assertTrue(CallHelper.placeCall(app, "5550100", 1));
        PhoneAccountHandle used = shadowOf(telecom).getOnlyOutgoingCall().extras.getParcelable(
                TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class);
        assertEquals("sip-a", used.getId());
    }

    @Test
    public void withoutCallPermissionNoAccountIsResolvedAndNoCallPlaced() {
        TestHost.addSim(1, 0);
        // A SIM exists, but with CALL_PHONE denied both resolvers return null, placeCall returns
        // false, and no outgoing call is recorded.
        TestHost.deny(Manifest.permission.CALL_PHONE);

        assertNull(CallHelper.findBestAccountHandle(app, 1));
        assertNull(CallHelper.findAccountHandleForSubscription(app, 1));
        assertFalse(CallHelper.placeCall(app, "5550100", 1));
        assertTrue(shadowOf(app.getSystemService(TelecomManager.class)).getAllOutgoingCalls()
                .isEmpty());
    }
}
