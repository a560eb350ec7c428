/*
 * Launch (J1): the launcher intent starts SplashActivity, which after its two-second delay opens
 * MainActivity on the Recents tab when the dialer role is held and DefaultPhoneGateActivity when it
 * is not; the Application restores the saved theme when the process starts.
 */
package com.renvobex.zesondialer.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvobex.zesondialer.R;
import com.renvobex.zesondialer.TestHost;
import com.renvobex.zesondialer.utils.ThemeManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * Each test runs on the state that TestHost.start leaves. The role-held test changes nothing, so
 * it relies on that state holding the dialer role. The launcher entry is resolved from the package
 * manager rather than SplashActivity being started by name, so a wrong manifest entry fails here.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestHost.start();
    }

    /** Starts the launcher's activity, runs the clock to just before and to the delay's end. */
    private Intent launchAndWait() {
        Application app = TestHost.app();
        // MAIN plus LAUNCHER, limited to this package, is the query a home screen makes; only this
        // app's manifest entries can match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, 0);
        // Exactly one launcher entry must exist, and it must be SplashActivity. A second launcher
        // activity fails this line.
        assertEquals(1, found.size());
        assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);
        // The same launcher intent is aimed at the resolved activity, so SplashActivity receives
        // the launcher action and category.
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(
                SplashActivity.class, launch.setClassName(app, found.get(0).activityInfo.name));
        controller.create();
        // The clock is read straight after create, and the checks below count the two-second delay
        // from this moment.
        long created = SystemClock.uptimeMillis();
        // The rest of setup() runs the entrance animations, which moves the clock on.
        controller.start().postCreate(null).resume().visible();
        // Idles only what remains up to 10 ms before the delay ends. For example, if the
        // animations moved the clock 300 ms past created, this idles 1690 ms.
        TestHost.idle(created + 1990 - SystemClock.uptimeMillis());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(controller.get().isFinishing());
        // These last 10 ms reach the two-second mark, by which the splash must have finished and
        // started its next screen.
        TestHost.idle(10);
        assertTrue(controller.get().isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void roleHeldOpensMainActivityOnRecents() {
        Intent next = launchAndWait();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built from the intent the splash started, so whatever that intent
        // carries decides the tab it opens on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestHost.idle(100);
        assertFalse(main.isFinishing());
        assertEquals(R.id.nav_recents,
                ((BottomNavigationView) main.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("recents").isVisible());
    }

    @Test
    public void roleNotHeldOpensTheGate() {
        // The role is dropped before launching, so the splash already sees it missing when the
        // delay ends.
        TestHost.setDialerRole(false);
        Intent next = launchAndWait();
        assertEquals(DefaultPhoneGateActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void applicationAppliesSavedTheme() {
        // The saved choice is DARK, and the night mode is first reset to follow-system so that a
        // pass cannot come from leftover state. onCreate is then run again by hand, and
        // MODE_NIGHT_YES shows that the saved choice was read and applied.
        ThemeManager.setChoice(TestHost.app(), ThemeManager.DARK);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        TestHost.app().onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }
}
