/*
 * The call log copied from the call-log stand-in into Room (J7): rows newest first, and deleting
 * one entry or all of them in both the provider and Room.
 */
package com.renvobex.zesondialer.viewmodel;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.CallLog;

import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.database.entities.CallLogEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecentsViewModelTest {

    /**
     * DAY2 is DAY1 plus 86,400,000 ms, one day later, so the three calls get distinct dates to
     * order by.
     */
    private static final long DAY1 = 1_700_000_000_000L;
    private static final long DAY2 = DAY1 + 86_400_000L;

    private long incoming;
    private long outgoing;
    private long missed;
    private RecentsViewModel viewModel;
    private final List<Long> shown = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        // Calls go in out of date order (DAY2, DAY1, DAY2 + 60 s), so a newest-first result cannot
        // come from insertion order alone.
        outgoing = TestHost.addCall("555-0101", "Bob", CallLog.Calls.OUTGOING_TYPE, DAY2, 75);
        incoming = TestHost.addCall("555-0100", "alice", CallLog.Calls.INCOMING_TYPE, DAY1, 45);
        missed = TestHost.addCall("555-0100", "alice", CallLog.Calls.MISSED_TYPE, DAY2 + 60_000, 0);
        viewModel = new RecentsViewModel(TestHost.app());
        // observeForever needs no lifecycle owner; each emission replaces shown with the ids in
        // list order.
        viewModel.getLogs().observeForever(list -> {
            shown.clear();
            for (CallLogEntity call : list) shown.add(call.id);
        });
        // Each test starts only once the observed list holds all three calls.
        TestHost.waitFor(() -> shown.size() == 3);
    }

    private static int providerRows() {
        try (Cursor rows = TestHost.app().getContentResolver()
                .query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
            return rows.getCount();
        }
    }

    @Test
    public void logsComeOutNewestFirst() {
        // Expected order by date: missed (DAY2 + 60 s), then outgoing (DAY2), then incoming
        // (DAY1).
        assertEquals(List.of(missed, outgoing, incoming), shown);
        CallLogEntity first = viewModel.getLogs().getValue().get(0);
        assertEquals(CallLog.Calls.MISSED_TYPE, first.callType);
        assertEquals("alice", first.name);
        assertEquals(-1, first.simSlotIndex);
    }

    @Test
    public void deleteEntryRemovesItFromProviderAndRoom() {
        viewModel.deleteEntry(outgoing);
        // Waits for the list to shrink to two before checking its order.
        TestHost.waitFor(() -> shown.size() == 2);
        assertEquals(List.of(missed, incoming), shown);
        // The provider held three rows, so two remain after one delete.
        assertEquals(2, providerRows());
    }

    @Test
    public void clearAllRemovesEverything() {
        viewModel.clearAll();
        TestHost.waitFor(shown::isEmpty);
        assertEquals(0, providerRows());
    }
}
