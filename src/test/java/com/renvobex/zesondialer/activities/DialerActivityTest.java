/*
 * Tests for tel: links (J3): DialerActivity hands the number to MainActivity, a new one or the
 * running one through onNewIntent, which shows it on the keypad tab.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.fragments.DialerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialerActivityTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /** Opens a tel: link through DialerActivity and returns the intent it sent on. */
    private static Intent followLink(String number) {
        ActivityController<DialerActivity> link = Robolectric.buildActivity(DialerActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + number))).setup();
        assertTrue(link.get().isFinishing());
        Intent forwarded = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forwarded.getComponent().getClassName());
        return forwarded;
    }

    private static List<DialerFragment> dialers(MainActivity main) {
        List<DialerFragment> out = new ArrayList<>();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialerFragment) out.add((DialerFragment) f);
        }
        return out;
    }

    /** The one dialer MainActivity holds must be the shown tab and display the number. */
    private static void assertKeypadShows(MainActivity main, String display) {
        TestHost.idle(500);
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        assertEquals(R.id.nav_keypad, nav.getSelectedItemId());
        List<DialerFragment> dialers = dialers(main);
        assertEquals(1, dialers.size());
        DialerFragment dialer = dialers.get(0);
        assertTrue(dialer.isVisible());
        assertEquals(display,
                ((TextView) dialer.requireView().findViewById(R.id.tvDialedNumber)).getText().toString());
    }

    @Test
    public void linkOpensMainActivityOnKeypadAndSecondLinkReplacesTheNumber() throws Exception {
        ActivityController<MainActivity> main =
                Robolectric.buildActivity(MainActivity.class, followLink("5550100")).setup();
        assertKeypadShows(main.get(), "555-0100");

        // The user moves to another tab; the next link comes back to the keypad with its number.
        ((BottomNavigationView) main.get().findViewById(R.id.bottomNav))
                .setSelectedItemId(R.id.nav_contacts);
        TestHost.idle(500);
        Intent second = followLink("5550199");
        // CLEAR_TOP on a singleTop activity reaches the running one through onNewIntent.
        assertTrue((second.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ActivityInfo info = TestHost.app().getPackageManager().getActivityInfo(
                new ComponentName(TestHost.app(), MainActivity.class), PackageManager.GET_META_DATA);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        // The link comes from another app, so MainActivity was stopped with its state saved.
        main.pause().stop().saveInstanceState(new Bundle()).newIntent(second).restart().start()
                .resume();
        assertKeypadShows(main.get(), "555-0199");
    }

    @Test
    public void linkToRunningMainActivityWithoutKeypadOpensTheKeypad() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestHost.idle(500);
        assertEquals(0, dialers(main.get()).size());

        main.newIntent(followLink("5550100"));
        assertKeypadShows(main.get(), "555-0100");
    }
}
