/*
 * Tests for the settings screen (J12): the three switches kept and obeyed by the keypad, the
 * default SIM chooser, the default-phone state and its role request, display options leading to
 * the theme chooser, and the coming-soon sheet. The screen is reached through MainActivity's
 * bottom navigation.
 */
package com.renvobex.zesondialer.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Vibrator;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.activities.MainActivity;
import com.renvobex.zesondialer.repository.SettingsRepository;
import com.renvobex.zesondialer.utils.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

/**
 * Each test reaches the settings screen through MainActivity's bottom navigation, as a user would,
 * and checks either what the screen stores or what the keypad then does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * The three switch ids; each test that loops over them expects every one to start checked.
     */
    private static final int[] SWITCHES = {R.id.switchSound, R.id.switchVibration,
            R.id.switchAutoRedial};

    private MainActivity main;
    private View settings;

    @Before
    public void setUp() {
        TestHost.start();
    }

    /** Starts MainActivity and selects the settings tab, as the user does. */
    private void openSettings() {
        // Each call builds a fresh MainActivity, so a second call shows the settings as stored
        // rather than as left on screen.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = selectTab(R.id.nav_settings, "settings");
    }

    private View selectTab(int item, String tag) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(item);
        // Lets the fragment transaction and any loading finish, so the tab's fragment exists and
        // has its view when requireView runs.
        TestHost.idle(500);
        return main.getSupportFragmentManager().findFragmentByTag(tag).requireView();
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String item(AlertDialog dialog, int position) {
        // Reads the label the dialog shows at that position from its list adapter.
        return dialog.getListView().getAdapter().getItem(position).toString();
    }

    private static void choose(AlertDialog dialog, int position) {
        ListView list = dialog.getListView();
        // The click goes through the list's item listener, as a tap would; the idle that follows
        // lets the dialog close and the choice be stored.
        list.performItemClick(list.getChildAt(position), position, position);
        TestHost.idle(300);
    }

    @Test
    public void switchesStartOnAndTurningThemOffIsKeptAndSilencesTheKeypad() {
        openSettings();
        for (int id : SWITCHES) {
            MaterialSwitch toggle = settings.findViewById(id);
            assertTrue(toggle.isChecked());
            // Each click turns one switch off.
            toggle.performClick();
        }

        openSettings();
        for (int id : SWITCHES) {
            assertFalse(((MaterialSwitch) settings.findViewById(id)).isChecked());
        }
        // The turned-off switches stay off in a new activity, and the repository reports
        // auto-redial as off.
        assertFalse(new SettingsRepository(main).isAutoRedialEnabled());

        View keypad = selectTab(R.id.nav_keypad, "dialer");
        keypad.findViewById(R.id.dk5).findViewById(R.id.dialKeyBtn).performClick();
        TestHost.idle(300);
        // The digit is still entered, but no tone is played and the vibrator runs for zero
        // milliseconds.
        assertEquals("5", text(keypad, R.id.tvDialedNumber));
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty());
        assertEquals(0, shadowOf(main.getSystemService(Vibrator.class)).getMilliseconds());
    }

    @Test
    public void defaultSimDialogListsBothSimsAndTheChosenOneIsUsedByTheKeypad() {
        TestHost.addSim(1, 0);
        PhoneAccountHandle second = TestHost.addSim(2, 1);
        openSettings();
        // With no choice stored, the summary shows the default label.
        assertEquals(main.getString(R.string.settings_sim_default), text(settings, R.id.tvSimSummary));

        settings.findViewById(R.id.rowSim).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog lists three items: the default at position 0, then one entry per SIM in slot
        // order.
        assertEquals(3, dialog.getListView().getCount());
        assertEquals(main.getString(R.string.settings_sim_default), item(dialog, 0));
        assertTrue(item(dialog, 1).startsWith("SIM 1"));
        assertTrue(item(dialog, 2).startsWith("SIM 2"));
        assertEquals(0, dialog.getListView().getCheckedItemPosition());

        choose(dialog, 2);
        assertFalse(dialog.isShowing());
        // The list position is the stored choice: 0 is the default, 1 the first slot and 2 the
        // second.
        assertEquals(2, new SettingsRepository(main).getDefaultSimChoice());
        assertEquals("SIM 2", text(settings, R.id.tvSimSummary));
        settings.findViewById(R.id.rowSim).performClick();
        // Reopening the dialog checks the stored choice again.
        assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .getCheckedItemPosition());

        View keypad = selectTab(R.id.nav_keypad, "dialer");
        keypad.findViewById(R.id.dk5).findViewById(R.id.dialKeyBtn).performClick();
        keypad.findViewById(R.id.btnCallFab).performClick();
        TestHost.idle(300);
        TelecomManager telecom = main.getSystemService(TelecomManager.class);
        // The call placed from the keypad carries the second SIM's handle as its account.
        assertEquals(second, shadowOf(telecom).getAllOutgoingCalls().get(0).extras
                .getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, PhoneAccountHandle.class));
    }

    @Test
    public void defaultPhoneRowAsksForTheRoleAndUpdatesOnReturn() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The role is withdrawn after setup but before the tab opens, so the screen first shows
        // the role as not set.
        TestHost.setDialerRole(false);
        settings = selectTab(R.id.nav_settings, "settings");
        View button = settings.findViewById(R.id.btnSetDefaultDialer);
        assertEquals(main.getString(R.string.settings_default_phone_not_set),
                text(settings, R.id.tvDefaultPhoneSummary));
        assertEquals(View.VISIBLE, button.getVisibility());

        // Nothing takes the request yet: a toast instead of a crash.
        button.performClick();
        assertEquals(main.getString(R.string.dialer_no_permission), ShadowToast.getTextOfLatestToast());

        ComponentName handler = new ComponentName(main.getPackageManager()
                .getPermissionControllerPackageName(), "RequestRoleActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(handler);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(handler,
                new IntentFilter(RoleManager.ACTION_REQUEST_ROLE));
        button.performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());

        TestHost.setDialerRole(true);
        // Returning RESULT_OK with the role now held refreshes the summary and hides the button.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(main.getString(R.string.settings_default_phone_is_set),
                text(settings, R.id.tvDefaultPhoneSummary));
        assertEquals(View.GONE, button.getVisibility());
    }

    @Test
    public void displayOptionsLeadToTheThemeChooserAndDarkIsStoredAndApplied() {
        openSettings();
        settings.findViewById(R.id.rowDisplayOptions).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        // With no theme stored, the sheet's theme row shows the system option.
        assertEquals(main.getString(R.string.settings_theme_system),
                text(sheet.findViewById(R.id.rowThemeOption), R.id.tvThemeSummary));

        sheet.findViewById(R.id.rowThemeOption).performClick();
        // Opening the theme chooser first closes the display sheet.
        assertFalse(sheet.isShowing());
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.settings_theme_light), item(chooser, 0));
        assertEquals(main.getString(R.string.settings_theme_dark), item(chooser, 1));
        assertEquals(main.getString(R.string.settings_theme_system), item(chooser, 2));
        // The options run light, dark, system, and position 2 is checked while the system choice
        // applies.
        assertEquals(2, chooser.getListView().getCheckedItemPosition());

        choose(chooser, 1);
        assertFalse(chooser.isShowing());
        assertEquals(ThemeManager.DARK, ThemeManager.getChoice(main));
        // Choosing dark both stores it and sets the night mode straight away.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The next start of the process applies the stored choice again.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        TestHost.app().onCreate();
        // Resetting the mode and calling the application's onCreate again restores night mode from
        // the stored choice.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void otherRowsOpenTheComingSoonSheetThatOkCloses() {
        openSettings();
        int[] rows = {R.id.rowCallBackground, R.id.rowSoundVibration, R.id.rowBlockedNumbers,
                R.id.rowPrivacyPolicy, R.id.rowPermissions, R.id.rowLanguage};
        // Each of the six rows opens the coming-soon sheet, and its OK button closes it again.
        for (int id : rows) {
            settings.findViewById(id).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
            sheet.findViewById(R.id.btnComingSoonOk).performClick();
            // The idle gives the sheet time to finish dismissing before isShowing is checked.
            TestHost.idle(300);
            assertFalse(sheet.isShowing());
        }
    }
}
