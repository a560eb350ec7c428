/*
 * Restores the user's saved theme through ThemeManager as soon as the app process starts.
 */
package com.renvobex.zesondialer;

import android.app.Application;

import com.renvobex.zesondialer.utils.ThemeManager;

public class ZesonDialerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeManager.applySavedTheme(this);
    }
}
