/*
 * Copies up to 500 recent rows of the system call log into a Room cache, tags each row with the
 * SIM slot it used, and serves the UI from that cache through LiveData. refresh, deleteById and
 * clearAll all queue on one background executor, so a refresh and a delete run strictly one after
 * the other. refreshInternal reads the provider, and resolveSimSlot maps each row's phone account
 * to a slot through the Telecom and Subscription services; the rows are then upserted and stale
 * ones pruned. Deletions hit the system log first and then the cache, so the cache changes even
 * when the system refuses the delete.
 */
package com.renvobex.zesondialer.repository;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.CallLog;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.dao.CallLogDao;
import com.renvobex.zesondialer.database.AppDatabase;
import com.renvobex.zesondialer.database.entities.CallLogEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Reads the system call log, caches it in Room for display, and exposes
 * operations that act on individual call-log entries.
 */
public class CallLogRepository {

    /**
     * Row cap for one refresh. It goes to the provider as the query's limit argument beside the
     * default sort order, so only the newest 500 calls are cached.
     */
    private static final int MAX_CACHED = 500;

    /**
     * Application context, held for the repository's lifetime without tying it to an activity.
     */
    private final Context appContext;
    private final CallLogDao callLogDao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CallLogRepository(Context context) {
        appContext = context.getApplicationContext();
        AppDatabase db = AppDatabase.getInstance(appContext);
        callLogDao = db.callLogDao();
    }

    /** Reloads the system call log into the local cache (requires READ_CALL_LOG). */
    public void refresh() {
        executor.execute(() -> {
            // Without READ_CALL_LOG the query would throw, so refresh does nothing and the cache
            // keeps its old rows.
            if (!hasReadLogPermission()) return;
            try {
                refreshInternal();
            } catch (SecurityException ignored) {
                // Permission revoked while running; safe to ignore.
            }
        });
    }

    private boolean hasReadLogPermission() {
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

    private void refreshInternal() {
        ContentResolver resolver = appContext.getContentResolver();
        List<CallLogEntity> entities = new ArrayList<>();
        Cursor cursor = null;
        // The provider takes the limit as an argument; its strict grammar refuses one in the sort.
        Bundle queryArgs = new Bundle();
        queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, CallLog.Calls.DEFAULT_SORT_ORDER);
        queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, MAX_CACHED);
        try {
            cursor = resolver.query(
                    CallLog.Calls.CONTENT_URI,
                    new String[]{
                            CallLog.Calls._ID,
                            CallLog.Calls.CACHED_NAME,
                            CallLog.Calls.NUMBER,
                            CallLog.Calls.TYPE,
                            CallLog.Calls.DATE,
                            CallLog.Calls.DURATION,
                            CallLog.Calls.CACHED_PHOTO_URI,
                            CallLog.Calls.PHONE_ACCOUNT_ID,
                            CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME
                    },
                    queryArgs,
                    null);
            if (cursor != null) {
                // getColumnIndex returns -1 for a missing column; the two phone-account columns
                // are checked against -1 before they are read.
                int idIdx = cursor.getColumnIndex(CallLog.Calls._ID);
                int nameIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
                int numIdx = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                int typeIdx = cursor.getColumnIndex(CallLog.Calls.TYPE);
                int dateIdx = cursor.getColumnIndex(CallLog.Calls.DATE);
                int durIdx = cursor.getColumnIndex(CallLog.Calls.DURATION);
                int photoIdx = cursor.getColumnIndex(CallLog.Calls.CACHED_PHOTO_URI);
                int accountIdx = cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
                int componentIdx = cursor.getColumnIndex(
                        CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME);
                while (cursor.moveToNext()) {
                    CallLogEntity e = new CallLogEntity();
                    e.id = cursor.getLong(idIdx);
                    e.name = cursor.getString(nameIdx);
                    e.photoUri = cursor.getString(photoIdx);
                    // The call-log query returns no contact id, so -1 marks it as unknown.
                    e.contactId = -1L;
                    e.number = cursor.getString(numIdx);
                    e.callType = cursor.getInt(typeIdx);
                    e.date = cursor.getLong(dateIdx);
                    e.duration = cursor.getLong(durIdx);
                    e.phoneAccountId = accountIdx >= 0 ? cursor.getString(accountIdx) : null;
                    e.phoneAccountComponentName =
                            componentIdx >= 0 ? cursor.getString(componentIdx) : null;
                    // Resolve which SIM slot (0-based) this call was placed/received on.
                    e.simSlotIndex = resolveSimSlot(e.phoneAccountId, e.phoneAccountComponentName);
                    entities.add(e);
                }
            }
        } catch (Exception e) {
            // Any failure, a revoked permission included, returns before the upsert and prune
            // below, so the cache is left untouched; the finally block still closes the cursor.
            return; // permission revoked or provider unavailable
        } finally {
            if (cursor != null) cursor.close();
        }
        // An empty result also returns early, so an empty system log does not empty the cache
        // here; only clearAll or deleteById remove rows in that case.
        if (entities.isEmpty()) return;
        // Upserting before pruning means that rows still present are updated in place rather than
        // deleted and inserted again.
        callLogDao.upsertAll(entities);
        // Remove cached entries that are no longer part of the latest query result.
        List<Long> ids = new ArrayList<>(entities.size());
        for (CallLogEntity e : entities) ids.add(e.id);
        // The keep-list holds only the ids just read, so cached rows that fall outside the newest
        // 500 are pruned as well.
        callLogDao.deleteMissing(ids);
    }

    /**
     * Maps the (phone-account id, component name) recorded on a call-log row to a
     * 0-based SIM slot by finding the matching {@link PhoneAccountHandle} and its
     * backing subscription. Returns {@code -1} when the slot cannot be determined.
     */
    private int resolveSimSlot(String phoneAccountId, String componentName) {
        // Both values together identify the account, so a row that lacks either one gets -1.
        if (phoneAccountId == null || componentName == null) return -1;
        try {
            TelecomManager telecomManager =
                    appContext.getSystemService(TelecomManager.class);
            SubscriptionManager subscriptionManager =
                    appContext.getSystemService(SubscriptionManager.class);
            if (telecomManager == null || subscriptionManager == null) return -1;

            PhoneAccountHandle matched = null;
            // The component name is stored in flattened package/class form; unflattenFromString
            // returns null when it cannot parse it.
            ComponentName target = ComponentName.unflattenFromString(componentName);
            if (target == null) return -1;
            List<PhoneAccountHandle> handles =
                    telecomManager.getCallCapablePhoneAccounts();
            // A handle matches only when both its id and its component equal the row's values.
            for (PhoneAccountHandle handle : handles) {
                if (phoneAccountId.equals(handle.getId())
                        && target.equals(handle.getComponentName())) {
                    matched = handle;
                    break;
                }
            }
            if (matched == null) return -1;

            int subId;
            // From R (API 30) the telephony service maps the handle straight to its subscription
            // id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                TelephonyManager tm =
                        appContext.getSystemService(TelephonyManager.class);
                if (tm == null) return -1;
                subId = tm.getSubscriptionId(matched);
            } else {
                // On older releases the account id is parsed as the subscription id.
                try {
                    // A non-numeric account id yields -1 rather than an exception.
                    subId = Integer.parseInt(phoneAccountId);
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
            // INVALID_SUBSCRIPTION_ID means no subscription stands behind the handle.
            if (subId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) return -1;

            List<SubscriptionInfo> active = subscriptionManager.getActiveSubscriptionInfoList();
            if (active == null) return -1;
            // Only active subscriptions are searched, so a call made on a SIM that has since been
            // removed resolves to -1. The slot index returned is 0-based: the second SIM slot
            // gives 1.
            for (SubscriptionInfo info : active) {
                if (subId == info.getSubscriptionId()) return info.getSimSlotIndex();
            }
        } catch (SecurityException | IllegalStateException e) {
            // A missing phone-state permission or a service in a bad state is treated as an
            // unknown slot.
            return -1;
        }
        return -1;
    }

    public LiveData<List<CallLogEntity>> observeLogs() {
        return callLogDao.observeAll();
    }

    public LiveData<List<CallLogEntity>> observeLogsForNumber(String number) {
        // The number is passed as given, without normalization, so it must match the form stored
        // in the cache.
        return callLogDao.observeByNumber(number);
    }

    /** Deletes a single entry from the system call log and the local cache. */
    public void deleteById(long id) {
        executor.execute(() -> {
            try {
                // Deletes by _ID with a bound argument. A SecurityException is swallowed so that
                // the cache row below is still removed.
                appContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI,
                        CallLog.Calls._ID + " = ?", new String[]{String.valueOf(id)});
            } catch (SecurityException ignored) {
            }
            callLogDao.deleteById(id);
        });
    }

    /** Clears the entire call log from the system and the local cache. */
    public void clearAll() {
        executor.execute(() -> {
            try {
                // A null selection deletes every row the provider allows; as above, the cache is
                // cleared even if the system refuses.
                appContext.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
            } catch (SecurityException ignored) {
            }
            callLogDao.clearAll();
        });
    }
}
