/*
 * Tests for the main shell (J4): the five tabs behind the bottom navigation, the tab kept across
 * recreation, and the runtime permissions asked for at start with the rationale dialog when some
 * stay refused, and the notification, full-screen and call-channel checks that open their settings
 * screens.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.fragments.ContactsFragment;
import com.renvobex.zesondialer.fragments.DialerFragment;
import com.renvobex.zesondialer.fragments.FavoritesFragment;
import com.renvobex.zesondialer.fragments.RecentsFragment;
import com.renvobex.zesondialer.fragments.SettingsFragment;
import com.renvobex.zesondialer.permissions.PermissionManager;
import com.renvobex.zesondialer.utils.IncomingCallNotification;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.List;

/**
 * Each test sets permission grants and notification state through TestHost or shadows before
 * building MainActivity, because the checks run during setup and again on each resume.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /** The one tab fragment that is not hidden. */
    private static Fragment shownTab(MainActivity main) {
        // Idles first so that pending fragment transactions settle. Only fragments in
        // mainFragmentContainer count, the check fails if two are visible, and null is returned
        // when none is shown.
        TestHost.idle(500);
        Fragment shown = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.mainFragmentContainer && !f.isHidden()) {
                assertNull("two tabs shown", shown);
                shown = f;
            }
        }
        return shown;
    }

    @Test
    public void eachNavItemShowsItsTabAndRecreationKeepsIt() {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Recents is the tab shown at first launch.
        assertTrue(shownTab(controller.get()) instanceof RecentsFragment);

        // items and tabs are parallel lists, so index i pairs a nav item with its fragment class.
        // Recents comes last, so the loop ends back on the start tab.
        int[] items = {R.id.nav_favorites, R.id.nav_contacts, R.id.nav_keypad, R.id.nav_settings,
                R.id.nav_recents};
        List<Class<?>> tabs = Arrays.asList(FavoritesFragment.class, ContactsFragment.class,
                DialerFragment.class, SettingsFragment.class, RecentsFragment.class);
        for (int i = 0; i < items.length; i++) {
            BottomNavigationView nav = controller.get().findViewById(R.id.bottomNav);
            nav.setSelectedItemId(items[i]);
            assertEquals(tabs.get(i), shownTab(controller.get()).getClass());

            // recreate() builds a new activity, so the nav view is looked up again. The new
            // instance must restore both the selected item and the matching fragment.
            controller.recreate();
            nav = controller.get().findViewById(R.id.bottomNav);
            assertEquals(items[i], nav.getSelectedItemId());
            assertEquals(tabs.get(i), shownTab(controller.get()).getClass());
        }
    }

    @Test
    public void missingPermissionsAreAskedForAndRefusalShowsTheRationale() {
        // Denial is set before the activity is built, since the request is made during setup.
        TestHost.deny(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(500);

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(PermissionManager.REQUEST_CODE, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS,
                        Manifest.permission.CALL_PHONE, Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(request.requestedPermissions));

        // All but CALL_PHONE are granted; the rationale's button opens this app's settings page.
        TestHost.grant(Manifest.permission.READ_CONTACTS, Manifest.permission.POST_NOTIFICATIONS);
        // The result is delivered by hand with CALL_PHONE denied. TestHost.grant above keeps the
        // real permission state in step with these grant results.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED,
                        PackageManager.PERMISSION_GRANTED});
        // The dialog shown in response is read from ShadowDialog, and its text comes from the
        // platform message view android.R.id.message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.permission_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.idle(100);
        Intent settings = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent points at this app through a package: URI.
        assertEquals("package:" + TestHost.app().getPackageName(), settings.getDataString());
    }

    @Test
    public void allPermissionsGrantedAskNothingAndShowNoRationale() {
        // Only POST_NOTIFICATIONS is granted here, and the null request below shows that the
        // others count as held too.
        TestHost.grant(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(500);

        assertNull(shadowOf(main).getLastRequestedPermission());
        // A result with everything granted must not raise the rationale. The check accepts a
        // dialog that exists but is not showing.
        main.onRequestPermissionsResult(PermissionManager.REQUEST_CODE,
                new String[] {Manifest.permission.CALL_PHONE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertFalse(ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    /** Robolectric keeps no full-screen intent grant; this shadow lets a test set one. */
    @Implements(NotificationManager.class)
    public static class FullScreenShadow extends ShadowNotificationManager {
        /**
         * Static so that a test can change it between resumes. Its value stays for later tests run
         * in the same process.
         */
        public static boolean allowed;

        /**
         * minSdk is 34 because canUseFullScreenIntent exists on NotificationManager from API 34.
         */
        @Implementation(minSdk = 34)
        protected boolean canUseFullScreenIntent() {
            return allowed;
        }
    }

    /** Installs a settings activity that answers the three notification settings screens. */
    private static void installSettings() {
        ComponentName settings = new ComponentName("com.android.settings", "Settings");
        ShadowPackageManager pm = shadowOf(TestHost.app().getPackageManager());
        pm.addActivityIfNotPresent(settings);
        // App and channel notification settings match by action alone, while the full-screen
        // access screen also needs the package data scheme because its intent carries a package:
        // URI.
        IntentFilter plain = new IntentFilter(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        plain.addAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        IntentFilter withPackage = new IntentFilter(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        withPackage.addDataScheme("package");
        for (IntentFilter filter : new IntentFilter[] {plain, withPackage}) {
            // CATEGORY_DEFAULT is required for an implicit startActivity to resolve to the
            // activity.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(settings, filter);
        }
    }

    /** The next settings screen started, passing over permission requests; null when none. */
    private static Intent nextSettings() {
        // Takes started activities off the queue until one has an action starting with
        // android.settings. Entries before it, such as permission requests, are consumed and
        // dropped.
        Intent next;
        do {
            next = shadowOf(TestHost.app()).getNextStartedActivity();
        } while (next != null && !String.valueOf(next.getAction()).startsWith("android.settings."));
        return next;
    }

    @Test
    public void disabledNotificationsOpenTheirSettingsOnceWhenResolvedAndNotWithoutThePermission() {
        TestHost.grant(Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(TestHost.app().getSystemService(NotificationManager.class))
                .setNotificationsEnabled(false);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        // No settings activity is installed yet, so the notification settings intent does not
        // resolve and nothing opens.
        assertNull(nextSettings());

        // Nothing resolved it, so the next resume tries again, and only that once.
        installSettings();
        // Installing the settings activity lets this resume find one, so the screen opens now.
        controller.pause().resume();
        Intent settings = nextSettings();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(TestHost.app().getPackageName(),
                settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // A further resume opens nothing, so the screen opens once it has resolved.
        controller.pause().resume();
        assertNull(nextSettings());

        // With POST_NOTIFICATIONS refused no screen opens, at start or after the answer.
        TestHost.deny(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestHost.idle(500);
        // A denied POST_NOTIFICATIONS answer must not open the settings either.
        refused.onRequestPermissionsResult(PermissionManager.REQUEST_CODE,
                new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNull(nextSettings());
    }

    @Test
    @Config(shadows = FullScreenShadow.class)
    public void nothingOpensWhenAllIsSetElseFullScreenAccessThenALowCallChannel() {
        TestHost.grant(Manifest.permission.POST_NOTIFICATIONS);
        installSettings();
        // With notifications allowed, full-screen access allowed and the call channel as the app
        // made it, the first launch opens nothing.
        FullScreenShadow.allowed = true;
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(nextSettings());

        // Taking full-screen access away makes the next resume open the full-screen access screen
        // for this package.
        FullScreenShadow.allowed = false;
        controller.pause().resume();
        Intent fullScreen = nextSettings();
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.getAction());
        assertEquals("package:" + TestHost.app().getPackageName(), fullScreen.getDataString());

        // Creating the channel again at a lower importance lowers it, as on a device.
        FullScreenShadow.allowed = true;
        TestHost.app().getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(IncomingCallNotification.CHANNEL_ID, "Incoming calls",
                        NotificationManager.IMPORTANCE_DEFAULT));
        // The channel was recreated at IMPORTANCE_DEFAULT, so this resume opens the channel's
        // settings instead, since full-screen access is allowed again.
        controller.pause().resume();
        Intent channel = nextSettings();
        // The channel screen is aimed at the incoming-call channel through EXTRA_CHANNEL_ID.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
        assertEquals(IncomingCallNotification.CHANNEL_ID,
                channel.getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }
}
