/*
 * Tests for SettingsRepository's SIM choice (J12, J6): the stored 1-based slot choice becomes the
 * subscription id of the active SIM in that slot, the active SIMs are listed with their slots and
 * labels, and a refused phone-state read gives no SIM rather than a crash.
 */
package com.renvobex.zesondialer.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SubscriptionManager;

import com.renvobex.zesondialer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsRepositoryTest {

    private SettingsRepository settings;

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.addSim(11, 0);
        TestHost.addSim(12, 1);
        settings = new SettingsRepository(TestHost.app());
    }

    @Test
    public void choiceResolvesToTheSubscriptionInItsSlot() {
        assertEquals(-1, settings.getDefaultSimChoice());
        assertEquals(-1, settings.getDefaultSimId());

        settings.setDefaultSimChoice(2);
        assertEquals(12, settings.getDefaultSimId());
        settings.setDefaultSimChoice(1);
        assertEquals(11, settings.getDefaultSimId());
        settings.setDefaultSimChoice(0);
        assertEquals(-1, settings.getDefaultSimId());
        // A slot with no active SIM in it.
        settings.setDefaultSimChoice(3);
        assertEquals(-1, settings.getDefaultSimId());

        // A default set by subscription id is kept as the choice of the slot that holds it.
        settings.setDefaultSimId(12);
        assertEquals(2, settings.getDefaultSimChoice());
        assertEquals(12, settings.getDefaultSimId());
    }

    @Test
    public void activeSimsAreListedWithSlotsAndLabels() {
        List<SettingsRepository.SimInfo> sims = settings.getSimInfoList();
        assertEquals(2, sims.size());
        assertEquals(12, sims.get(1).subscriptionId);
        assertEquals(1, sims.get(1).slotIndex);
        // No display name from the system: labelled by its 1-based slot.
        assertEquals("SIM 2", sims.get(1).displayName);
    }

    @Test
    public void refusedPhoneStateReadGivesNoSim() {
        settings.setDefaultSimChoice(1);
        shadowOf(TestHost.app().getSystemService(SubscriptionManager.class))
                .setReadPhoneStatePermission(false);
        assertTrue(settings.getSimInfoList().isEmpty());
        assertEquals(-1, settings.getDefaultSimId());
    }
}
