/*
 * Tests for the Recents tab (RecentsFragment, RecentsAdapter) as MainActivity shows it first: day
 * headers and merged rows from the call-log stand-in, the All/Missed filter by segment and menu,
 * search, the menu's Settings item, edit-mode delete, clear all, calling back and opening a
 * number's call history; then the rules that break or keep a merge.
 */
package com.renvobex.zesondialer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.activities.CallHistoryActivity;
import com.renvobex.zesondialer.activities.InCallActivity;
import com.renvobex.zesondialer.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * The tall h2000dp screen gives room for every row of these short lists to be laid out at once, so
 * findViewHolderForAdapterPosition can return a holder for each position that rows() and row()
 * read. Each test seeds the call log through TestHost, starts MainActivity and waits for the
 * recents adapter to reach an expected count before it reads or taps any row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class RecentsFragmentTest {

    /**
     * Both numbers are in the same international form; a test later matches them against the
     * dialled address and the numbers carried as extras by started intents.
     */
    private static final String BOB = "+12125550100";
    private static final String ANN = "+12125550111";

    /**
     * Set by startRecents, which each test must call before any helper below that reads the
     * activity, root or list.
     */
    private MainActivity activity;
    private View root;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Runs before each test, ahead of any calls or SIMs the test adds through TestHost.
        TestHost.start();
    }

    /** Midnight that began today, plus the given minutes (negative: yesterday). */
    private static long today(int minutes) {
        // Zeroing every field below the day gives local midnight, so today(3) is 00:03 today and
        // today(-60) is 23:00 yesterday.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // The long literal makes the multiplication long, so a large minute count cannot overflow
        // int.
        return c.getTimeInMillis() + minutes * 60_000L;
    }

    /** Today: Bob missed, Bob missed, Ann outgoing; yesterday: Bob incoming (newest first). */
    private void addIssueCalls() {
        // Calls are added oldest first and shown newest first, so the two missed Bob calls at
        // 00:03 and 00:02 sit next to each other and merge. Ann at 00:01 follows them, and
        // yesterday's 23:00 call goes under its own header: five rows in all.
        TestHost.addCall(BOB, "Bob", Calls.INCOMING_TYPE, today(-60), 75);
        TestHost.addCall(ANN, "Ann", Calls.OUTGOING_TYPE, today(1), 30);
        TestHost.addCall(BOB, "Bob", Calls.MISSED_TYPE, today(2), 0);
        TestHost.addCall(BOB, "Bob", Calls.MISSED_TYPE, today(3), 0);
    }

    private void startRecents(int expectedRows) {
        // setup() takes the activity through create, start and resume, so the recents fragment
        // already has its view when requireView runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment recents = activity.getSupportFragmentManager().findFragmentByTag("recents");
        root = recents.requireView();
        list = root.findViewById(R.id.rvRecents);
        // The call log is loaded after the view exists, so the row count has to be waited for
        // rather than read at once.
        awaitRows(expectedRows);
    }

    /** Waits for the list to hold the given number of rows, then lets it lay them out. */
    private void awaitRows(int count) {
        // The count alone does not mean views exist; the idle that follows lets the RecyclerView
        // lay out the new items before rows() asks for their holders.
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == count);
        TestHost.idle(100);
    }

    /** Each row as shown: a header's text, or a call's name with its "(n)" count when shown. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Returns null for a position that has not been laid out, so this relies on awaitRows
            // and the tall screen.
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Header rows are bare TextViews; call rows are layouts with name and count children.
            // A header with the text Today becomes "[Today]".
            if (row instanceof TextView) {
                out.add("[" + ((TextView) row).getText() + "]");
                continue;
            }
            TextView count = row.findViewById(R.id.recentsCount);
            String name = ((TextView) row.findViewById(R.id.recentsName)).getText().toString();
            // The count is appended only while it is visible, which gives "Bob (2)" for a merged
            // row and just "Ann" for a single call.
            out.add(count.getVisibility() == View.VISIBLE ? name + " " + count.getText() : name);
        }
        return out;
    }

    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private int providerCount() {
        // Reads the provider itself, so tests can check that a delete reached the call log and did
        // not only leave the list; try-with-resources closes the cursor.
        try (Cursor c = activity.getContentResolver().query(Calls.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    private void menuItem(int id) {
        // The filter button opens a PopupMenu. Its listener is then called directly with the item
        // of the given id, as a tap on that item would.
        root.findViewById(R.id.btnRecentsFilter).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    private static void confirmLatestDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fails if no dialog is showing, so a flow that never asked for confirmation cannot pass
        // as confirmed.
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The first activity of that type started since the last look, or null. */
    private Intent started(Class<?> type) {
        Intent intent;
        // Drains the queue of started activities and drops any of other types. A later call
        // therefore sees only activities started after this one returned.
        while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null
                    && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void showsDayHeadersAndMergesConsecutiveCallsOfOneContact() {
        addIssueCalls();
        // Five rows: Today, merged Bob, Ann, Yesterday and the single incoming Bob.
        startRecents(5);

        assertEquals(Arrays.asList("[Today]", "Bob (2)", "Ann", "[Yesterday]", "Bob"), rows());
        View bob = row(1);
        // The merged row takes its label, red tint and missed-call icon from its missed calls.
        assertEquals("Missed", ((TextView) bob.findViewById(R.id.recentsMeta)).getText().toString());
        ImageView icon = bob.findViewById(R.id.recentsTypeIcon);
        assertEquals(ContextCompat.getColor(activity, R.color.missed_red),
                icon.getImageTintList().getDefaultColor());
        assertEquals(R.drawable.ic_call_missed, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // Ann's outgoing row shows no meta text at all.
        assertEquals("", ((TextView) row(2).findViewById(R.id.recentsMeta)).getText().toString());
    }

    @Test
    public void missedSegmentAndMenuFilterAllShowsAllAgainAndSearchMatchesName() {
        addIssueCalls();
        startRecents(5);

        // Only missed calls remain. Ann's call and yesterday's incoming call go, and so does the
        // Yesterday header, leaving two rows.
        root.findViewById(R.id.segMissed).performClick();
        awaitRows(2);
        assertEquals(Arrays.asList("[Today]", "Bob (2)"), rows());

        // Menu item 1 brings back all five rows and item 2 returns to the two missed rows. The
        // segment then restores all five, so the menu and the segments drive the same filter.
        menuItem(1);
        awaitRows(5);
        menuItem(2);
        awaitRows(2);
        root.findViewById(R.id.segAll).performClick();
        awaitRows(5);

        ((EditText) root.findViewById(R.id.recentsSearch)).setText("ann");
        // The lower-case query still finds "Ann", so matching ignores case, and the Today header
        // stays above the match.
        awaitRows(2);
        assertEquals(Arrays.asList("[Today]", "Ann"), rows());

        ((EditText) root.findViewById(R.id.recentsSearch)).setText("nobody");
        // With no match there are no rows, and the empty view is shown in place of the list.
        awaitRows(0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.recentsEmpty).getVisibility());
    }

    @Test
    public void filterMenuSettingsOpensTheSettingsTab() {
        // No calls are seeded, so the list is empty and only the menu is used.
        startRecents(0);

        menuItem(4);
        // The idle gives the tab switch time to run its fragment transaction before the navigation
        // and fragments are checked.
        TestHost.idle(500);

        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        assertEquals(R.id.nav_settings, nav.getSelectedItemId());
        Fragment settings = activity.getSupportFragmentManager().findFragmentByTag("settings");
        assertTrue(settings instanceof SettingsFragment && settings.isVisible());
        // The recents fragment is hidden rather than removed, so it can still be found by its tag.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("recents").isHidden());
    }

    @Test
    public void editModeRowTapAsksToDeleteAndRemovesEntryFromProviderAndList() {
        addIssueCalls();
        startRecents(5);

        TextView edit = root.findViewById(R.id.btnRecentsEdit);
        // The edit button becomes Done; the idle lets the visible rows rebind in edit mode before
        // one is tapped.
        edit.performClick();
        assertEquals("Done", edit.getText().toString());
        TestHost.idle(100);
        View ann = row(2);
        ann.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ann", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // In edit mode a row tap asks to delete the call and does not open the call history.
        assertNull(started(CallHistoryActivity.class));
        confirmLatestDialog();

        // The list drops to four rows and the provider from four entries to three; the Bob rows
        // keep their merge.
        awaitRows(4);
        assertEquals(Arrays.asList("[Today]", "Bob (2)", "[Yesterday]", "Bob"), rows());
        TestHost.waitFor(() -> providerCount() == 3);
        // The removed row's delete button, tapped again as it leaves, does nothing.
        ann.findViewById(R.id.recentsCallBtn).performClick();
        // The latest dialog is still the delete dialog just confirmed and now closed, so no new
        // dialog opened.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void clearAllEmptiesProviderAndListAfterConfirming() {
        addIssueCalls();
        startRecents(5);

        // Menu item 3 asks for confirmation before anything is cleared.
        menuItem(3);
        confirmLatestDialog();

        awaitRows(0);
        assertEquals(View.VISIBLE, root.findViewById(R.id.recentsEmpty).getVisibility());
        // When nothing is left, the list itself is GONE and the empty view is VISIBLE.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(0, providerCount());
    }

    @Test
    public void callButtonPlacesCallOnTheSimAccountAndOpensInCallScreen() {
        // The handle returned for the added SIM is the account the placed call must carry in its
        // extras.
        PhoneAccountHandle handle = TestHost.addSim(1, 0);
        TelecomManager telecom = TestHost.app().getSystemService(TelecomManager.class);
        addIssueCalls();
        startRecents(5);

        row(2).findViewById(R.id.recentsCallBtn).performClick();

        // getOnlyOutgoingCall fails unless exactly one call was placed.
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(telecom).getOnlyOutgoingCall();
        assertEquals(ANN, placed.address.getSchemeSpecificPart());
        assertEquals(handle, placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        // The in-call screen gets the row's number and name as intent extras.
        Intent inCall = started(InCallActivity.class);
        assertEquals(ANN, inCall.getStringExtra("number"));
        assertEquals("Ann", inCall.getStringExtra("name"));
    }

    @Test
    public void rowTapOpensCallHistoryOfThatNumber() {
        addIssueCalls();
        startRecents(5);

        // Row 1 is the merged Bob row; the history opens for Bob's number and name.
        row(1).performClick();

        Intent history = started(CallHistoryActivity.class);
        assertEquals(BOB, history.getStringExtra(CallHistoryActivity.EXTRA_NUMBER));
        assertEquals("Bob", history.getStringExtra(CallHistoryActivity.EXTRA_NAME));
    }

    @Test
    public void anotherContactBetweenCallsBreaksTheMergeUnlessTheFilterHidesIt() {
        // At 00:01 through 00:04: Bob, Ann, Bob, then Ann with no cached name. Newest first, Ann's
        // call sits between the two Bob calls and keeps them apart.
        TestHost.addCall(BOB, "Bob", Calls.MISSED_TYPE, today(1), 0);
        TestHost.addCall(ANN, "Ann", Calls.INCOMING_TYPE, today(2), 10);
        TestHost.addCall(BOB, "Bob", Calls.MISSED_TYPE, today(3), 0);
        TestHost.addCall(ANN, null, Calls.INCOMING_TYPE, today(4), 10);
        startRecents(5);

        // The nameless call shows its number and is not merged with the named one.
        assertEquals(Arrays.asList("[Today]", ANN, "Bob", "Ann", "Bob"), rows());

        // The missed filter hides both Ann calls, so the Bob calls become neighbours and merge
        // into "Bob (2)".
        root.findViewById(R.id.segMissed).performClick();
        awaitRows(2);
        assertEquals(Arrays.asList("[Today]", "Bob (2)"), rows());

        root.findViewById(R.id.segAll).performClick();
        ((EditText) root.findViewById(R.id.recentsSearch)).setText("bob");
        awaitRows(2);
        // A search that hides Ann merges the Bob calls in the same way the missed filter does.
        assertEquals(Arrays.asList("[Today]", "Bob (2)"), rows());
    }

    @Test
    public void sameNumberOnTwoSimsGivesSeparateRowsLabelledBySlot() {
        TelephonyManager telephony = TestHost.app().getSystemService(TelephonyManager.class);
        PhoneAccountHandle sim1 = TestHost.addSim(1, 0);
        // Each SIM's handle is mapped to a subscription id, 1 and 2, matching the account ids
        // written into the calls below.
        shadowOf(telephony).setPhoneAccountHandleSubscriptionId(sim1, 1);
        shadowOf(telephony).setPhoneAccountHandleSubscriptionId(TestHost.addSim(2, 1), 2);
        for (int i = 1; i <= 3; i++) {
            ContentValues call = new ContentValues();
            call.put(Calls.NUMBER, BOB);
            call.put(Calls.CACHED_NAME, "Bob");
            call.put(Calls.TYPE, Calls.INCOMING_TYPE);
            call.put(Calls.DATE, today(i));
            // Every call uses sim1's component, so only the account id tells the SIMs apart: calls
            // 1 and 2 are on "1" and call 3 is on "2".
            call.put(Calls.PHONE_ACCOUNT_ID, i == 3 ? "2" : "1");
            call.put(Calls.PHONE_ACCOUNT_COMPONENT_NAME, sim1.getComponentName().flattenToString());
            TestHost.app().getContentResolver().insert(Calls.CONTENT_URI, call);
        }
        startRecents(3);

        // Newest first, call 3 (SIM 2) stands alone. Calls 2 and 1 share SIM 1 and merge, so one
        // number on different SIMs is not merged.
        assertEquals(Arrays.asList("[Today]", "Bob", "Bob (2)"), rows());
        assertEquals("SIM 2", ((TextView) row(1).findViewById(R.id.recentsSim)).getText().toString());
        assertEquals("SIM 1", ((TextView) row(2).findViewById(R.id.recentsSim)).getText().toString());
    }
}
