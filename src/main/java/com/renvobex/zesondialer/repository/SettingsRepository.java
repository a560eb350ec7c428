/*
 * Wraps one private SharedPreferences file that holds the dialer toggles, a default-SIM choice and
 * the last dialed number, and reads the device's active SIMs through SubscriptionManager. A toggle
 * that was never set counts as on, and every write goes through apply, which commits in the
 * background. The default SIM is stored as a 1-based slot choice and turned into a live
 * subscription id only when getDefaultSimId runs, so swapping the SIM in that slot changes the id
 * it returns. SIM lookups fall back to -1 or an empty list when the service is missing or
 * permission is denied.
 */
package com.renvobex.zesondialer.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * User preferences backed by a {@link SharedPreferences} file. Exposes the
 * settings the dialer consults plus SIM management helpers.
 */
public class SettingsRepository {

    /**
     * Name of the preference file; renaming it would strand every stored setting.
     */
    private static final String PREFS = "zeson_dialer_settings";
    private static final String KEY_DEFAULT_SIM_CHOICE = "default_sim_id";
    private static final String KEY_AUTO_REDIAL = "auto_redial";
    private static final String KEY_VIBRATION = "vibration";
    private static final String KEY_DIAL_PAD_SOUND = "dial_pad_sound";
    private static final String KEY_LAST_DIALED = "last_dialed";

    private final Context appContext;
    private final SharedPreferences prefs;

    public SettingsRepository(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isDialPadSoundEnabled() {
        return prefs.getBoolean(KEY_DIAL_PAD_SOUND, true);
    }

    public void setDialPadSoundEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_DIAL_PAD_SOUND, enabled).apply();
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean(KEY_VIBRATION, true);
    }

    public void setVibrationEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_VIBRATION, enabled).apply();
    }

    public boolean isAutoRedialEnabled() {
        // Auto-redial, like the other toggles, stays on until the user turns it off.
        return prefs.getBoolean(KEY_AUTO_REDIAL, true);
    }

    public void setAutoRedialEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_AUTO_REDIAL, enabled).apply();
    }

    /** Chosen default dial SIM as a 1-based slot number; -1 (default) or below 1 means none. */
    public int getDefaultSimChoice() {
        return prefs.getInt(KEY_DEFAULT_SIM_CHOICE, -1);
    }

    /** Stores the default-SIM choice as a 1-based slot number. */
    public void setDefaultSimChoice(int choice) {
        prefs.edit().putInt(KEY_DEFAULT_SIM_CHOICE, choice).apply();
    }

    /** Active subscription id bound to the default-SIM choice (or -1). */
    public int getDefaultSimId() {
        int choice = getDefaultSimChoice();
        // A choice of 0, -1 or any other negative value means no default.
        if (choice < 1) return -1;
        try {
            // Converts the 1-based choice to the 0-based slot index that subscriptions report:
            // choice 2 matches the SIM in slot 1.
            int slotIndex = choice - 1;
            SubscriptionManager sm = appContext.getSystemService(SubscriptionManager.class);
            if (sm == null) return -1;
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) return -1;
            for (SubscriptionInfo info : subs) {
                // The first active subscription in that slot wins; an empty slot falls through to
                // -1.
                if (info.getSimSlotIndex() == slotIndex) return info.getSubscriptionId();
            }
        } catch (SecurityException | IllegalStateException ignored) {
            // Missing permission or SubscriptionManager unavailable.
        }
        return -1;
    }

    /** Stores the slot of the active SIM with this subscription id as the choice; none clears it. */
    public void setDefaultSimId(int subscriptionId) {
        int choice = -1;
        for (SimInfo sim : getSimInfoList()) {
            if (sim.subscriptionId == subscriptionId) choice = sim.slotIndex + 1;
        }
        setDefaultSimChoice(choice);
    }

    public String getLastDialedNumber() {
        return prefs.getString(KEY_LAST_DIALED, null);
    }

    public void setLastDialedNumber(String number) {
        prefs.edit().putString(KEY_LAST_DIALED, number).apply();
    }

    /** Enumerates the SIMs currently active on the device. */
    public List<SimInfo> getSimInfoList() {
        List<SimInfo> result = new ArrayList<>();
        try {
            SubscriptionManager sm = appContext.getSystemService(SubscriptionManager.class);
            if (sm == null) return result;
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            if (subs == null) return result;
            for (SubscriptionInfo info : subs) {
                // Without a display name the SIM is labelled by its 1-based slot, so slot 0
                // becomes SIM 1.
                String name = info.getDisplayName() != null
                        ? info.getDisplayName().toString()
                        : "SIM " + (info.getSimSlotIndex() + 1);
                String number = info.getNumber();
                result.add(new SimInfo(info.getSubscriptionId(), info.getSimSlotIndex(), name, number));
            }
        } catch (SecurityException | IllegalStateException e) {
            // On a permission or state failure, any SIMs already collected are dropped and an
            // immutable empty list is returned.
            return Collections.emptyList();
        }
        return result;
    }

    /**
     * Immutable snapshot of one active SIM: subscription id, 0-based slot, label and reported
     * number.
     */
    public static class SimInfo {
        public final int subscriptionId;
        public final int slotIndex;
        public final String displayName;
        public final String number;

        /**
         * Package-private, so only code in this package can build SimInfo values.
         */
        SimInfo(int subscriptionId, int slotIndex, String displayName, String number) {
            this.subscriptionId = subscriptionId;
            this.slotIndex = slotIndex;
            this.displayName = displayName;
            this.number = number;
        }
    }
}
