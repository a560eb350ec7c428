/*
 * Contacts tab (J9) as MainActivity hosts it: contacts copied from the provider stand-in into Room,
 * letter headers with avatars, the index strip and its jump, search by name, T9 digits and number,
 * the empty text, adding through the system and opening a contact's details.
 */
package com.renvobex.zesondialer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.activities.ContactDetailsActivity;
import com.renvobex.zesondialer.activities.MainActivity;
import com.renvobex.zesondialer.views.ContactAvatarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentTest {

    private MainActivity activity;
    private RecyclerView list;
    private long bobId;

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.addContact("alice", "555-0199");
        bobId = TestHost.addContact("Bob", "+1 555 0101");
        TestHost.addContact("Zed", "555-0177");
        TestHost.addContact("42 Bus", "555-0142");
        // Frames run only as the clock moves, so the search pill's cross-fade ends; with a frozen
        // clock its redraws would repeat for ever.
        ShadowChoreographer.setPaused(true);
        openContacts(8);
    }

    /** Starts MainActivity, selects the Contacts tab and waits for its rows. */
    private void openContacts(int rows) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNav))
                .setSelectedItemId(R.id.nav_contacts);
        TestHost.idle(100);
        list = activity.findViewById(R.id.rvContacts);
        TestHost.waitFor(() -> {
            TestHost.idle(50);
            return list.getAdapter().getItemCount() == rows;
        });
        TestHost.idle(500);
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Each row of the list as the adapter binds it: header letters, names with their initials. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return out;
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            ContactAvatarView avatar = holder.itemView.findViewById(R.id.contactAvatar);
            if (avatar == null) {
                out.add(((TextView) holder.itemView).getText().toString());
            } else {
                TextView name = holder.itemView.findViewById(R.id.contactName);
                out.add(name.getText() + "/" + ReflectionHelpers.getField(avatar, "initials"));
            }
        }
        return out;
    }

    private List<String> stripLetters() {
        ViewGroup strip = activity.findViewById(R.id.indexStrip);
        List<String> out = new ArrayList<>();
        if (strip.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < strip.getChildCount(); i++) {
            out.add(((TextView) strip.getChildAt(i)).getText().toString());
        }
        return out;
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.tvSearch)).setText(text);
        TestHost.idle(500);
    }

    @Test
    public void showsContactsUnderLetterHeadersWithInitialsAndIndexStrip() {
        assertEquals(List.of("A", "alice/A", "B", "Bob/B", "Z", "Zed/Z", "#", "42 Bus/B"), rows());
        assertEquals(List.of("A", "B", "Z", "#"), stripLetters());
    }

    @Test
    public void bengaliInitialsKeepTheirLetterAndOtherScriptsJoinTheDigitsUnderOneHash() {
        TestHost.addContact("\u00c9mile", "555-0111");
        TestHost.addContact("\u0985\u09ae\u09bf\u09a4", "555-0122");
        openContacts(11);
        assertEquals(List.of("A", "alice/A", "B", "Bob/B", "Z", "Zed/Z", "\u0985",
                "\u0985\u09ae\u09bf\u09a4/\u0985", "#", "42 Bus/B", "\u00c9mile/\u00c9"), rows());
        assertEquals(List.of("A", "B", "Z", "\u0985", "#"), stripLetters());
    }

    @Test
    public void touchingTheStripJumpsToThatLetter() {
        ViewGroup strip = activity.findViewById(R.id.indexStrip);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertTrue(layout.findLastVisibleItemPosition() < 6);
        // A write of the contacts into Room makes it emit again, and each emission rebuilds the
        // strip, which takes touches only once laid out. One may land late, so the touch is
        // repeated until a laid-out strip takes it.
        TestHost.waitFor(() -> {
            float y = strip.getChildAt(0).getHeight() * 3.5f;
            strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 4, y, 0));
            TestHost.idle(500);
            return layout.findLastVisibleItemPosition() >= 6
                    && strip.getChildAt(3).getBackground() != null;
        });
        strip.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 4, 0, 0));
        assertNull(strip.getChildAt(3).getBackground());
    }

    @Test
    public void searchFindsByNameT9DigitsAndNumberOrShowsEmptyText() {
        List<String> bob = List.of("B", "Bob/B");
        for (String query : new String[]{"bo", "262", "0101"}) {
            search("");
            search(query);
            TestHost.waitFor(() -> rows().equals(bob));
            assertEquals(query, List.of("B"), stripLetters());
        }

        search("xyz");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tvContactsEmpty).getVisibility());
        assertEquals(List.of(), rows());
        assertEquals(List.of(), stripLetters());
    }

    @Test
    public void addOpensSystemInsertScreenOrToastsWhenNothingTakesIt() {
        activity.findViewById(R.id.btnContactsAdd).performClick();
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_TYPE, insert.getType());

        shadowOf(TestHost.app()).checkActivities(true);
        activity.findViewById(R.id.btnContactsAdd).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.contacts_add_failed),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapOpensDetailsOfThatContact() {
        View bob = list.getChildAt(3);
        bob.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bobId, details.getLongExtra(ContactDetailsActivity.EXTRA_CONTACT_ID, -1));
        assertEquals("+1 555 0101", details.getStringExtra(ContactDetailsActivity.EXTRA_NUMBER));

        // Tapped again once a search has taken it out of the list, the row opens nothing.
        search("zed");
        TestHost.waitFor(() -> rows().equals(List.of("Z", "Zed/Z")));
        bob.performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
