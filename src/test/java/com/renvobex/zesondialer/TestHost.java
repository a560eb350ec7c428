/*
 * Shared set-up for the Robolectric tests: registers the provider stand-ins, grants the dialer
 * role and permissions, puts contacts and calls into the stand-ins, and drops the process-wide
 * singletons (Room database, call state) that Robolectric keeps between tests.
 */
package com.renvobex.zesondialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.lifecycle.ViewModelProvider;

import com.renvobex.zesondialer.database.AppDatabase;
import com.renvobex.zesondialer.permissions.PermissionManager;
import com.renvobex.zesondialer.stubs.CallLogProviderStub;
import com.renvobex.zesondialer.stubs.ContactsProviderStub;
import com.renvobex.zesondialer.utils.CallStateManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class TestHost {

    private TestHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fresh stand-ins, a fresh database and call state, the dialer role and all permissions. */
    public static void start() {
        reset();
        ContactsProviderStub.register();
        CallLogProviderStub.register();
        setDialerRole(true);
        grant(PermissionManager.REQUIRED_PERMISSIONS);
    }

    /** Drops the Room database and CallStateManager that a previous test left in static fields. */
    public static void reset() {
        AppDatabase db = (AppDatabase) clearStatic(AppDatabase.class, "instance");
        if (db != null) {
            // A background query may still be opening the database; Room's close deadlocks with
            // that open, so the open is waited for first.
            db.getOpenHelper().getWritableDatabase();
            db.close();
        }
        clearStatic(CallStateManager.class, "instance");
        // AndroidViewModels would otherwise be built on the first test's Application.
        clearStatic(ViewModelProvider.AndroidViewModelFactory.class, "sInstance");
        // A night-mode change would otherwise recreate the activities of earlier tests too.
        try {
            ((Collection<?>) staticField(AppCompatDelegate.class, "sActivityDelegates").get(null)).clear();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Object clearStatic(Class<?> type, String name) {
        try {
            Field field = staticField(type, name);
            Object old = field.get(null);
            field.set(null, null);
            return old;
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field staticField(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    public static void setDialerRole(boolean held) {
        RoleManager roles = app().getSystemService(RoleManager.class);
        if (held) {
            shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        } else {
            shadowOf(roles).removeHeldRole(RoleManager.ROLE_DIALER);
        }
    }

    public static void grant(String... permissions) {
        shadowOf(app()).grantPermissions(permissions);
    }

    public static void deny(String... permissions) {
        shadowOf(app()).denyPermissions(permissions);
    }

    /** Adds a contact with its numbers (type MOBILE) to the contacts stand-in; returns its id. */
    public static long addContact(String name, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put(Contacts.DISPLAY_NAME, name);
        long id = ContentUris.parseId(app().getContentResolver().insert(Contacts.CONTENT_URI, contact));
        for (String number : numbers) {
            ContentValues phone = new ContentValues();
            phone.put(Phone.CONTACT_ID, id);
            phone.put(Phone.NUMBER, number);
            phone.put(Phone.TYPE, Phone.TYPE_MOBILE);
            app().getContentResolver().insert(Phone.CONTENT_URI, phone);
        }
        return id;
    }

    /** Adds a call-log row to the call-log stand-in; returns its id. */
    public static long addCall(String number, String name, int type, long date, long durationSeconds) {
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.CACHED_NAME, name);
        call.put(CallLog.Calls.TYPE, type);
        call.put(CallLog.Calls.DATE, date);
        call.put(CallLog.Calls.DURATION, durationSeconds);
        Uri row = app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        return ContentUris.parseId(row);
    }

    /**
     * Adds an active SIM: a subscription in slot, and a call-capable phone account whose handle id
     * is the subscription id, as the platform registers them; returns that handle.
     */
    public static PhoneAccountHandle addSim(int subscriptionId, int slot) {
        PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName("com.android.phone", "TelephonyConnectionService"),
                String.valueOf(subscriptionId));
        app().getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(
                handle, "SIM").setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER)
                .setIsEnabled(true).build());
        SubscriptionManager subscriptions = app().getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> active = new ArrayList<>();
        if (subscriptions.getActiveSubscriptionInfoList() != null) {
            active.addAll(subscriptions.getActiveSubscriptionInfoList());
        }
        active.add(ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder()
                .setId(subscriptionId).setSimSlotIndex(slot).buildSubscriptionInfo());
        shadowOf(subscriptions).setActiveSubscriptionInfoList(active);
        return handle;
    }

    /** Takes the started activities in order up to the next one of type; null when none is left. */
    public static android.content.Intent nextStarted(Class<?> type) {
        android.content.Intent next;
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Runs the main looper until the condition holds, giving the app's background threads (Room,
     * repository executors) time to post their results; fails after five seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for the given time, as the clock moves on. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
