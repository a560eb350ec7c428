/*
 * Favorites tab (J10) as MainActivity hosts it: the empty text, adding through AddFavoritesDialog
 * (listed by name, searchable, favorites marked), removing in edit mode after a confirmation, and
 * opening a favorite's details.
 */
package com.renvobex.zesondialer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.activities.ContactDetailsActivity;
import com.renvobex.zesondialer.activities.MainActivity;
import com.renvobex.zesondialer.dialogs.AddFavoritesDialog;
import com.renvobex.zesondialer.repository.ContactRepository;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Contacts are added in the order Zed, Bob, alice, so the picker's "alice, Bob, Zed" order comes
 * from its own sorting and not from insertion.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesFragmentTest {

    /**
     * The id returned by addContact; it is used both to mark Bob as a favorite and to check the
     * details intent.
     */
    private long bobId;

    @Before
    public void setUp() {
        TestHost.start();
        TestHost.addContact("Zed", "555-0177");
        bobId = TestHost.addContact("Bob", "555-0101");
        TestHost.addContact("alice", "555-0199");
    }

    private MainActivity openFavorites() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) activity.findViewById(R.id.bottomNav))
                .setSelectedItemId(R.id.nav_favorites);
        // idle(0) runs only the tasks already due, without moving the clock.
        TestHost.idle(0);
        return activity;
    }

    /** Names shown by a list's rows, each with "*" when its favorite mark shows. */
    private static List<String> names(RecyclerView list, int nameId) {
        // Pending work is flushed before rows are read. Only laid-out child rows are counted, and
        // a hidden list yields an empty list. Rows without a pickerFavoriteCheck view never get
        // "*".
        TestHost.idle(0);
        List<String> out = new ArrayList<>();
        if (list.getVisibility() != View.VISIBLE) return out;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View mark = row.findViewById(R.id.pickerFavoriteCheck);
            out.add(((TextView) row.findViewById(nameId)).getText()
                    + (mark != null && mark.getVisibility() == View.VISIBLE ? "*" : ""));
        }
        return out;
    }

    @Test
    public void pickerAddsBobAndEditModeRemovesHimAfterConfirming() {
        MainActivity activity = openFavorites();
        RecyclerView favorites = activity.findViewById(R.id.rvFavorites);
        // On a fresh start the favorites list is empty, and only the empty text shows.
        TestHost.waitFor(() -> activity.findViewById(R.id.emptyFavorites).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), names(favorites, R.id.favoriteName));

        activity.findViewById(R.id.btnFavAdd).performClick();
        AddFavoritesDialog picker = (AddFavoritesDialog) ShadowDialog.getLatestDialog();
        RecyclerView pickerList = picker.findViewById(R.id.pickerList);
        TestHost.waitFor(() -> names(pickerList, R.id.pickerContactName).size() == 3);
        assertEquals(List.of("alice", "Bob", "Zed"), names(pickerList, R.id.pickerContactName));

        ((EditText) picker.findViewById(R.id.pickerSearch)).setText("bo");
        // The query "bo" narrows the picker to Bob, matching the name without regard to case.
        TestHost.waitFor(() -> names(pickerList, R.id.pickerContactName).equals(List.of("Bob")));
        pickerList.getChildAt(0).performClick();
        // A tap adds Bob as a favorite; his picker row then shows the mark, a toast confirms, and
        // the Favorites tab lists him.
        TestHost.waitFor(() -> names(pickerList, R.id.pickerContactName).equals(List.of("Bob*")));
        assertEquals(activity.getString(R.string.cd_added_to_favorites), ShadowToast.getTextOfLatestToast());
        TestHost.waitFor(() -> names(favorites, R.id.favoriteName).equals(List.of("Bob")));
        assertEquals(View.GONE, activity.findViewById(R.id.emptyFavorites).getVisibility());
        picker.findViewById(R.id.btnPickerClose).performClick();
        assertFalse(picker.isShowing());

        TextView edit = activity.findViewById(R.id.btnFavEdit);
        // Edit mode switches the button label to done and shows a remove button on each row.
        edit.performClick();
        assertEquals(activity.getString(R.string.favorites_done), edit.getText().toString());
        TestHost.idle(0);
        assertEquals(View.VISIBLE,
                favorites.getChildAt(0).findViewById(R.id.favoriteRemoveBtn).getVisibility());
        // Starts are cleared first, so the check below proves that a tap in edit mode opens
        // nothing and only asks for confirmation.
        shadowOf(activity).clearNextStartedActivities();
        View bob = favorites.getChildAt(0);
        bob.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.waitFor(() -> activity.findViewById(R.id.emptyFavorites).getVisibility() == View.VISIBLE);
        assertEquals(List.of(), names(favorites, R.id.favoriteName));
        // The removed row's remove button, tapped again as it leaves, does nothing.
        TestHost.waitFor(() -> favorites.getAdapter().getItemCount() == 0);
        // The row view kept from before removal is tapped again. The latest dialog is still the
        // dismissed confirmation, so no new dialog opened.
        bob.findViewById(R.id.favoriteRemoveBtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickerDoesNotAddAFavoriteAgainAndFindsByNumber() {
        // Bob is a favorite before the tab opens, so the list starts with him.
        new ContactRepository(TestHost.app()).setFavorite(bobId, "Bob", "555-0101", null, true);
        MainActivity activity = openFavorites();
        RecyclerView favorites = activity.findViewById(R.id.rvFavorites);
        TestHost.waitFor(() -> names(favorites, R.id.favoriteName).equals(List.of("Bob")));

        activity.findViewById(R.id.btnFavAdd).performClick();
        AddFavoritesDialog picker = (AddFavoritesDialog) ShadowDialog.getLatestDialog();
        RecyclerView pickerList = picker.findViewById(R.id.pickerList);
        ((EditText) picker.findViewById(R.id.pickerSearch)).setText("0101");
        // The picker also matches by number, and an existing favorite shows its mark.
        TestHost.waitFor(() -> names(pickerList, R.id.pickerContactName).equals(List.of("Bob*")));
        // Toasts are reset, so the count of 0 shows that tapping an existing favorite neither adds
        // it again nor toasts.
        ShadowToast.reset();
        pickerList.getChildAt(0).performClick();
        TestHost.idle(0);
        assertEquals(0, ShadowToast.shownToastCount());

        ((EditText) picker.findViewById(R.id.pickerSearch)).setText("nobody");
        // Checked without waiting: the empty text shows as soon as the query matches nothing.
        assertEquals(View.VISIBLE, picker.findViewById(R.id.pickerEmpty).getVisibility());
    }

    @Test
    public void tapOutsideEditModeOpensDetails() {
        new ContactRepository(TestHost.app()).setFavorite(bobId, "Bob", "555-0101", null, true);
        MainActivity activity = openFavorites();
        RecyclerView favorites = activity.findViewById(R.id.rvFavorites);
        TestHost.waitFor(() -> favorites.getChildCount() == 1);
        shadowOf(activity).clearNextStartedActivities();
        // Outside edit mode, a tap opens ContactDetailsActivity with that contact's id.
        favorites.getChildAt(0).performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(bobId, details.getLongExtra(ContactDetailsActivity.EXTRA_CONTACT_ID, -1));
    }
}
