/*
 * Contacts copied from the contacts stand-in into Room (J9): one row per contact sorted by name
 * without regard to case, with its first number, normalized number and T9 key; contacts deleted in
 * the provider leave on refresh; without READ_CONTACTS nothing is read and the cache stays.
 */
package com.renvobex.zesondialer.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.Manifest;
import android.content.ContentUris;
import android.provider.ContactsContract.Contacts;

import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.database.entities.ContactEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

@RunWith(RobolectricTestRunner.class)
public class ContactsViewModelTest {

    /**
     * The provider's id for Bob is kept, both to delete that contact and to check that the Room
     * row keeps the same id.
     */
    private long bobId;
    private ContactsViewModel viewModel;
    /**
     * Always holds the latest list that LiveData delivered. The observer replaces the whole
     * contents on each emission.
     */
    private final List<ContactEntity> shown = new ArrayList<>();

    @Before
    public void setUp() {
        TestHost.start();
        bobId = TestHost.addContact("Bob", "555-0101");
        TestHost.addContact("alice", "555-0100");
        // Zed has two numbers; only the first, 555 0177, should reach Room.
        TestHost.addContact("Zed", "555 0177", "555 0178");
        viewModel = new ContactsViewModel(TestHost.app());
        LiveData<List<ContactEntity>> contacts = viewModel.getContacts();
        // observeForever needs no lifecycle owner, so the observer stays active for the whole
        // test.
        contacts.observeForever(list -> {
            shown.clear();
            shown.addAll(list);
        });
        // Loading is asynchronous. Waiting for all three rows means each test starts with the
        // cache filled.
        TestHost.waitFor(() -> shown.size() == 3);
    }

    private String names() {
        StringBuilder names = new StringBuilder();
        for (ContactEntity contact : shown) names.append(contact.name).append(' ');
        return names.toString().trim();
    }

    private void deleteBobInProvider() {
        TestHost.app().getContentResolver().delete(
                ContentUris.withAppendedId(Contacts.CONTENT_URI, bobId), null, null);
    }

    @Test
    public void providerContactsComeOutOfRoomSortedByName() {
        // Sorting ignores case, so lower-case alice comes before Bob.
        assertEquals("alice Bob Zed", names());
        ContactEntity zed = shown.get(2);
        assertEquals("555 0177", zed.number);
        // The normalized number drops the space, and the T9 key of "Zed" is 933.
        assertEquals("5550177", zed.normalizedNumber);
        assertEquals("933", zed.t9Key);
        // The Room row keeps the provider's contact id.
        assertEquals(bobId, shown.get(1).id);
        assertEquals("262", shown.get(1).t9Key);
    }

    @Test
    public void refreshDropsContactsDeletedInProvider() {
        deleteBobInProvider();
        viewModel.refresh();
        // Waits for the list the refresh emits, which should have dropped to two rows.
        TestHost.waitFor(() -> shown.size() == 2);
        assertEquals("alice Zed", names());
    }

    @Test
    public void withoutReadContactsRefreshReadsNothing() throws Exception {
        TestHost.deny(Manifest.permission.READ_CONTACTS);
        deleteBobInProvider();
        // With READ_CONTACTS denied, this refresh must not read the provider, so the deleted Bob
        // stays in the cache.
        viewModel.refresh();
        // The repository's refreshes run one after another on its executor: wait for this one.
        ExecutorService refreshes = ReflectionHelpers.getField(
                ReflectionHelpers.getField(viewModel, "repository"), "executor");
        // An empty task submitted to the same executor can finish only after the refresh queued
        // before it.
        refreshes.submit(() -> { }).get();
        // The lookup runs off the test thread through supplyAsync, because Room by default rejects
        // queries on the main thread. Bob's row is still there.
        assertNotNull(CompletableFuture.supplyAsync(() -> viewModel.getContactById(bobId)).get());
    }
}
