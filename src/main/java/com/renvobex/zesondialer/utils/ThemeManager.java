/*
 * Stores the theme choice (SYSTEM 0, LIGHT 1, DARK 2) in private shared preferences and maps it to
 * an AppCompat night mode. setChoice saves the value and applies it at once, while applySavedTheme
 * re-applies the stored value, for example at startup. The settings dialog orders its items
 * differently from the stored values, so two helpers translate between dialog index and stored
 * choice.
 */
package com.renvobex.zesondialer.utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

import com.renvobex.zesondialer.R;

public final class ThemeManager {
    public static final int SYSTEM = 0;
    public static final int LIGHT = 1;
    public static final int DARK = 2;

    private static final String PREFS = "appearance_preferences";
    private static final String KEY_THEME = "theme_choice";

    private ThemeManager() {
    }

    public static int getChoice(Context context) {
        return preferences(context).getInt(KEY_THEME, SYSTEM);
    }

    public static void setChoice(Context context, int choice) {
        // An out-of-range value is stored as SYSTEM; for example 5 is saved as 0.
        if (choice < SYSTEM || choice > DARK) {
            choice = SYSTEM;
        }

        preferences(context).edit().putInt(KEY_THEME, choice).apply();
        applyChoice(choice);
    }

    public static void applySavedTheme(Context context) {
        applyChoice(getChoice(context));
    }

    /**
     * Dialog order is Light 0, Dark 1, System 2; for example, a stored DARK (2) gives index 1, and
     * any unknown stored value gives 2.
     */
    public static int getDialogIndex(Context context) {
        int theme = getChoice(context);
        if (theme == LIGHT) {
            return 0;
        }
        if (theme == DARK) {
            return 1;
        }
        return 2;
    }

    /**
     * Inverse of getDialogIndex; any index other than 0 or 1 maps to SYSTEM.
     */
    public static int getPreferenceForDialogIndex(int index) {
        if (index == 0) {
            return LIGHT;
        }
        if (index == 1) {
            return DARK;
        }
        return SYSTEM;
    }

    public static String getChoiceLabel(Context context) {
        switch (getChoice(context)) {
            case LIGHT:
                return context.getString(R.string.settings_theme_light);
            case DARK:
                return context.getString(R.string.settings_theme_dark);
            case SYSTEM:
            default:
                return context.getString(R.string.settings_theme_system);
        }
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void applyChoice(int choice) {
        // Any choice other than LIGHT or DARK falls through to following the system setting.
        int mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        if (choice == LIGHT) {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        } else if (choice == DARK) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        }

        AppCompatDelegate.setDefaultNightMode(mode);
    }
}
