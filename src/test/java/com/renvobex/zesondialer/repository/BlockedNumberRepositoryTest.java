/*
 * The blocked-number list (J11, J16): a number blocked in one form is blocked in any other form
 * with the same digits, blocking twice keeps one row, and unblocking clears it.
 */
package com.renvobex.zesondialer.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.database.entities.BlockedNumberEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

@RunWith(RobolectricTestRunner.class)
public class BlockedNumberRepositoryTest {

    private BlockedNumberRepository repository;
    private final List<BlockedNumberEntity> shown = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        repository = new BlockedNumberRepository(TestHost.app());
        repository.observeBlocked().observeForever(list -> {
            shown.clear();
            shown.addAll(list);
        });
    }

    /** isBlockedSync reads on the caller's thread, which Room forbids on the main thread. */
    private boolean isBlocked(String number) throws Exception {
        return CompletableFuture.supplyAsync(() -> repository.isBlockedSync(number)).get();
    }

    @Test
    public void blockMatchesOtherFormsOnceAndUnblockClears() throws Exception {
        repository.setBlocked("+1 555-0100", "Ann", true);
        repository.setBlocked("+1 (555) 0100", "Ann", true);
        repository.setBlocked("555-0199", null, true);
        // The writes run in order, so once the last is shown the second block has run too.
        TestHost.waitFor(() -> shown.stream().anyMatch(b -> b.digits.equals("5550199")));
        assertEquals(2, shown.size());
        assertTrue(isBlocked("+15550100"));
        assertFalse(isBlocked("5550100"));
        BlockedNumberEntity ann = shown.get(0).name.equals("Ann") ? shown.get(0) : shown.get(1);
        assertEquals("+1 555-0100", ann.number);

        repository.setBlocked("+1-555-0100", null, false);
        TestHost.waitFor(() -> shown.size() == 1);
        assertFalse(isBlocked("+1 555-0100"));
        assertEquals("555-0199", shown.get(0).name);
    }
}
