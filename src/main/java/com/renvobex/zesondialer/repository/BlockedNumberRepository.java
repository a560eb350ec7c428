/*
 * Keeps the app's blocked-number list in the Room database and answers whether a number is
 * blocked; two static helpers deal with the system call-screening role. Every number passes
 * through PhoneNumberFormatter.normalize before a lookup, insert or delete, so all three
 * operations match on the digits column. Writes run on a single-thread executor in the order they
 * were submitted. isBlockedSync reads on the caller's thread, so callers should invoke it off the
 * main thread.
 */
package com.renvobex.zesondialer.repository;

import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.dao.BlockedNumberDao;
import com.renvobex.zesondialer.database.AppDatabase;
import com.renvobex.zesondialer.database.entities.BlockedNumberEntity;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manages the blocked-number list. Numbers are matched on their normalized
 * ({@code digits}) form so formatting differences never bypass a block.
 */
public class BlockedNumberRepository {

    private final BlockedNumberDao dao;
    private final AppDatabase database;
    /**
     * A single thread means that a block followed by an unblock of the same number runs in that
     * order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public BlockedNumberRepository(Context context) {
        database = AppDatabase.getInstance(context.getApplicationContext());
        dao = database.blockedNumberDao();
    }

    public LiveData<List<BlockedNumberEntity>> observeBlocked() {
        return dao.observeAll();
    }

    /** Synchronous check; performs the database lookup on the calling thread. */
    public boolean isBlockedSync(String number) {
        String digits = PhoneNumberFormatter.normalize(number);
        // Any row with the same normalized digits counts as a match, so two formattings of one
        // number that normalize alike find the same row.
        return dao.findByDigits(digits) != null;
    }

    /** Adds or removes a number from the blocked list. */
    public void setBlocked(String number, String name, boolean blocked) {
        final String digits = PhoneNumberFormatter.normalize(number);
        // A null or empty name falls back to the raw number, so the list always has a label to
        // show.
        final String displayName = (name == null || name.isEmpty()) ? number : name;
        executor.execute(() -> {
            if (blocked) {
                // Skips the insert when the digits are already blocked, so repeated calls never
                // add a second row. The check and the insert both run on the one executor thread,
                // so two queued blocks cannot interleave.
                if (dao.findByDigits(digits) != null) return;
                BlockedNumberEntity entity = new BlockedNumberEntity();
                entity.number = number;
                entity.digits = digits;
                entity.name = displayName;
                // dateBlocked is recorded in epoch milliseconds.
                entity.dateBlocked = System.currentTimeMillis();
                dao.insert(entity);
            } else {
                // Unblocking matches on the normalized digits, not on the formatted number that
                // was stored.
                dao.deleteByDigits(digits);
            }
        });
    }

    /**
     * @return true if this app currently holds the system call-screening role.
     */
    public static boolean holdsCallScreeningRole(Context context) {
        // RoleManager exists only from Q (API 29); on older releases the role is reported as not
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
        try {
            RoleManager roleManager =
                    (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            return roleManager != null
                    && roleManager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
        } catch (RuntimeException e) {
            // Any runtime failure from the system service is treated as the role not being held.
            return false;
        }
    }

    /**
     * Builds the system intent that asks the user to grant the call-screening
     * role to this app, or {@code null} if the role manager is unavailable.
     */
    public static Intent createCallScreeningRoleIntent(Context context) {
        // Callers must handle null, which is returned below Q and whenever the service is missing
        // or throws; the intent returned is meant to be launched for a result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            RoleManager roleManager =
                    (RoleManager) context.getSystemService(Context.ROLE_SERVICE);
            return roleManager != null
                    ? roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
                    : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
