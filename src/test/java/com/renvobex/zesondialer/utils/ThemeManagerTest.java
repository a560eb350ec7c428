/*
 * Tests for ThemeManager's mapping (J12, J1): the chooser's order (Light, Dark, System) against the
 * stored choice, each choice's AppCompat night mode, and out-of-range values falling back to
 * following the system.
 */
package com.renvobex.zesondialer.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.appcompat.app.AppCompatDelegate;

import com.renvobex.zesondialer.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemeManagerTest {

    private final Context context = TestHost.app();

    /**
     * Checks the stored choice, the chooser row, the map from row back to choice, and AppCompat's
     * default night mode together, which shows that setChoice also applies the night mode.
     */
    private void assertChoice(int choice, int dialogIndex, int nightMode) {
        assertEquals(choice, ThemeManager.getChoice(context));
        assertEquals(dialogIndex, ThemeManager.getDialogIndex(context));
        assertEquals(choice, ThemeManager.getPreferenceForDialogIndex(dialogIndex));
        assertEquals(nightMode, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void eachChoiceMapsToItsDialogRowAndNightMode() {
        ThemeManager.setChoice(context, ThemeManager.LIGHT);
        // The rows run Light 0, Dark 1, System 2, and each choice maps to MODE_NIGHT_NO,
        // MODE_NIGHT_YES or MODE_NIGHT_FOLLOW_SYSTEM.
        assertChoice(ThemeManager.LIGHT, 0, AppCompatDelegate.MODE_NIGHT_NO);
        ThemeManager.setChoice(context, ThemeManager.DARK);
        assertChoice(ThemeManager.DARK, 1, AppCompatDelegate.MODE_NIGHT_YES);
        ThemeManager.setChoice(context, ThemeManager.SYSTEM);
        assertChoice(ThemeManager.SYSTEM, 2, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void outOfRangeValuesFollowTheSystem() {
        ThemeManager.setChoice(context, ThemeManager.DARK);
        // Storing 5 replaces the earlier DARK, and it reads back as SYSTEM rather than keeping
        // DARK.
        ThemeManager.setChoice(context, 5);
        assertChoice(ThemeManager.SYSTEM, 2, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Row 7 is past the three rows, so it maps to SYSTEM.
        assertEquals(ThemeManager.SYSTEM, ThemeManager.getPreferenceForDialogIndex(7));
    }
}
