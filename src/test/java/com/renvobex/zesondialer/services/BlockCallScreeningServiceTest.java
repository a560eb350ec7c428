/*
 * Tests for call screening (J16): a call from a blocked number is disallowed without notification
 * or call-log entry, other calls are allowed, and a call without a number is allowed at once.
 */
package com.renvobex.zesondialer.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;
import android.telecom.ParcelableCall;
import android.telecom.PhoneAccount;

import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.repository.BlockedNumberRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCallScreeningService;

import java.util.Collections;
import java.util.concurrent.CompletableFuture;

/**
 * Each test builds the service, hands it the details of a ringing incoming call and reads the
 * response captured by Robolectric's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockCallScreeningServiceTest {

    private BlockCallScreeningService service;

    @Before
    public void setUp() {
        TestHost.start();
        service = Robolectric.buildService(BlockCallScreeningService.class).create().get();
    }

    /** Screens an incoming call from number (null for none) and waits for the response. */
    private CallResponse screen(String number) {
        // The builder needs the empty child and conferenceable lists set. The handle is a tel: URI
        // for the number, or null when there is no number.
        ParcelableCall parcel = new ParcelableCall.ParcelableCallBuilder()
                .setId("TC@1")
                .setState(Call.STATE_RINGING)
                .setHandle(number == null ? null : Uri.fromParts(PhoneAccount.SCHEME_TEL, number, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setChildCallIds(Collections.emptyList())
                .setConferenceableCallIds(Collections.emptyList())
                .createParcelableCall();
        service.onScreenCall(Call.Details.createFromParcelableCall(parcel));
        ShadowCallScreeningService shadow = shadowOf(service);
        // A response for a number may come later, so it is awaited. With a null number nothing is
        // awaited, so the service must have answered before onScreenCall returned.
        if (number != null) {
            TestHost.waitFor(() -> shadow.getLastRespondToCallInput().isPresent());
        }
        // Optional.get throws if no response has been recorded yet.
        return shadow.getLastRespondToCallInput().get().getCallResponse();
    }

    @Test
    public void blockedNumberIsDisallowedSilently() {
        BlockedNumberRepository blocked = new BlockedNumberRepository(TestHost.app());
        // Blocked in a dashed form, while the screened call below uses the bare digits.
        blocked.setBlocked("555-0100", "Spam", true);
        // Room reads off the main thread only.
        TestHost.waitFor(() -> CompletableFuture.supplyAsync(() -> blocked.isBlockedSync("5550100")).join());

        CallResponse response = screen("5550100");
        // A blocked call is refused, with no notification and no call-log entry.
        assertTrue(response.getDisallowCall());
        assertTrue(response.getSkipNotification());
        assertTrue(response.getSkipCallLog());
    }

    @Test
    public void unknownNumberIsAllowed() {
        CallResponse response = screen("5550199");
        // A number that was never blocked is let through with notification and logging kept.
        assertFalse(response.getDisallowCall());
        assertFalse(response.getSkipNotification());
        assertFalse(response.getSkipCallLog());
    }

    @Test
    public void callWithoutANumberIsAllowedAtOnce() {
        // With no number there is nothing to look up, and the call is let through.
        assertFalse(screen(null).getDisallowCall());
    }
}
