/*
 * Tests for CallHistoryActivity: the header shows the name and formatted number, the list holds
 * only that number's calls with type, time and duration, the Call button places the call and
 * opens the in-call screen, and a number without calls shows the empty text.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CallLog.Calls;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryActivityTest {

    private static final String BOB = "+12125550100";

    private CallHistoryActivity activity;

    @Before
    public void setUp() {
        TestHost.start();
    }

    private void open(String name, String number) {
        Intent intent = new Intent(TestHost.app(), CallHistoryActivity.class)
                .putExtra(CallHistoryActivity.EXTRA_NAME, name)
                .putExtra(CallHistoryActivity.EXTRA_NUMBER, number);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // when the test reads them, but a background load it started may still be running.
        activity = Robolectric.buildActivity(CallHistoryActivity.class, intent).setup().get();
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void showsNameFormattedNumberAndThatNumbersCalls() {
        // Midnight today in local time anchors both date labels: today - 3_600_000 ms is 11:00 PM
        // on the previous day, shown as "Yesterday  11:00 PM", and today + 120_000 ms is 12:02 AM,
        // shown as "Today  12:02 AM".
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long today = midnight.getTimeInMillis();
        TestHost.addCall(BOB, "Bob", Calls.MISSED_TYPE, today - 3_600_000L, 0);
        // 75 seconds should read as "1:15", minutes and zero-padded seconds.
        TestHost.addCall(BOB, "Bob", Calls.INCOMING_TYPE, today + 120_000L, 75);
        // Ann's call has another number, so a count of two shows that the list keeps only BOB's
        // calls.
        TestHost.addCall("+12125550111", "Ann", Calls.OUTGOING_TYPE, today + 180_000L, 30);

        open("Bob", BOB);
        RecyclerView list = activity.findViewById(R.id.rvHistory);
        TestHost.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // Gives pending main-thread work, such as the layout that binds row holders, 100 ms to run
        // before findViewHolderForAdapterPosition is used.
        TestHost.idle(100);

        assertEquals("Bob", text(activity.getWindow().getDecorView(), R.id.tvHistoryName));
        assertEquals("+1 212-555-0100", text(activity.getWindow().getDecorView(), R.id.tvHistoryNumber));
        // Position 0 holds the 12:02 AM call and position 1 the earlier one, so the list runs
        // newest first.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Incoming call", text(first, R.id.tvHistoryStatus));
        assertEquals("Today  12:02 AM", text(first, R.id.tvHistoryDateTime));
        assertEquals("1:15", text(first, R.id.tvHistoryDuration));
        View second = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Missed call", text(second, R.id.tvHistoryStatus));
        assertEquals("Yesterday  11:00 PM", text(second, R.id.tvHistoryDateTime));
        // The missed call lasted 0 seconds. Its duration view is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.tvHistoryDuration).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.tvHistoryEmpty).getVisibility());
    }

    @Test
    public void callButtonPlacesTheCallAndOpensInCallScreen() {
        PhoneAccountHandle handle = TestHost.addSim(1, 0);
        TelecomManager telecom = TestHost.app().getSystemService(TelecomManager.class);
        open("Bob", BOB);

        activity.findViewById(R.id.btnHistoryCall).performClick();

        // getOnlyOutgoingCall fails unless exactly one call was placed, so this also checks that
        // the button places only one call.
        ShadowTelecomManager.OutgoingCallRecord placed = shadowOf(telecom).getOnlyOutgoingCall();
        assertEquals(BOB, placed.address.getSchemeSpecificPart());
        assertEquals(handle, placed.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        Intent inCall = shadowOf(activity).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), inCall.getComponent().getClassName());
        assertEquals(BOB, inCall.getStringExtra("number"));
        assertEquals("Bob", inCall.getStringExtra("name"));
    }

    @Test
    public void numberWithoutCallsShowsEmptyTextAndNumberAsName() {
        // The log is not empty, so the empty text below shows that rows are filtered by number.
        TestHost.addCall(BOB, "Bob", Calls.INCOMING_TYPE, System.currentTimeMillis(), 10);

        // With a null name, the header falls back to the number.
        open(null, "+12125550199");

        TestHost.waitFor(() -> activity.findViewById(R.id.tvHistoryEmpty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.rvHistory)).getAdapter().getItemCount());
        assertEquals("+12125550199", text(activity.getWindow().getDecorView(), R.id.tvHistoryName));
    }
}
