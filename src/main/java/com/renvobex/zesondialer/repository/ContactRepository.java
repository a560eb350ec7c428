/*
 * Mirrors phone contacts from ContactsContract into a Room table, one row per contact with a
 * single number and a T9 key, and keeps favorites in a separate table keyed by contact id. refresh
 * reads the provider on a single background executor, then upserts the rows and prunes contacts
 * that are no longer present. The favorite writers queue on the same executor, so a refresh and a
 * favorite change never overlap. getById and getFavorite read on the caller's thread, while the
 * observe methods return LiveData from the DAOs. A favorite copies the name, number and photo at
 * the moment it is set, and refresh never touches the favorites table.
 */
package com.renvobex.zesondialer.repository;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;

import com.renvobex.zesondialer.dao.ContactDao;
import com.renvobex.zesondialer.dao.FavoriteDao;
import com.renvobex.zesondialer.database.AppDatabase;
import com.renvobex.zesondialer.database.entities.ContactEntity;
import com.renvobex.zesondialer.database.entities.FavoriteEntity;
import com.renvobex.zesondialer.utils.PhoneNumberFormatter;
import com.renvobex.zesondialer.utils.T9SearchHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single source of truth for contacts and favorites. Keeps the Room cache in
 * sync with the system {@code ContactsContract} provider so a contact added
 * anywhere (e.g. the contacts app) becomes available the next time
 * {@link #refresh()} runs.
 */
public class ContactRepository {

    private final Context appContext;
    private final ContactDao contactDao;
    private final FavoriteDao favoriteDao;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ContactRepository(Context context) {
        appContext = context.getApplicationContext();
        AppDatabase db = AppDatabase.getInstance(appContext);
        contactDao = db.contactDao();
        favoriteDao = db.favoriteDao();
    }

    /** Reloads phone contacts from the system contacts provider asynchronously. */
    public void refresh() {
        executor.execute(() -> {
            // Without READ_CONTACTS the refresh is skipped and the existing cache stays as it was.
            if (!hasReadPermission()) return;
            try {
                refreshContactsInternal();
            } catch (SecurityException ignored) {
                // Permission may have been revoked while the query was running.
            }
        });
    }

    private boolean hasReadPermission() {
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED;
    }

    private void refreshContactsInternal() {
        ContentResolver resolver = appContext.getContentResolver();
        Map<Long, ContactEntity> byId = new HashMap<>();
        Cursor cursor = null;
        try {
            // Queries phone data rows, so a contact with three numbers yields three rows; the
            // de-duplication below keeps only one of them.
            cursor = resolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                    },
                    ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + " != 0",
                    null,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE ASC");
            if (cursor != null) {
                // getColumnIndexOrThrow throws when a column is absent; the catch below turns that
                // into a skipped cycle.
                int idIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID);
                int nameIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.NUMBER);
                int normIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER);
                int photoIdx = cursor.getColumnIndexOrThrow(
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI);
                while (cursor.moveToNext()) {
                    // Non-positive ids are skipped, and a contact already in byId keeps its
                    // earlier row: rows (7, home) then (7, work) leave only home.
                    long id = cursor.getLong(idIdx);
                    // Keep the first phone number we see per contact.
                    if (id <= 0 || byId.containsKey(id)) continue;
                    String name = cursor.getString(nameIdx);
                    String number = cursor.getString(numIdx);
                    String normalized = cursor.getString(normIdx);
                    String photo = cursor.getString(photoIdx);
                    // A row without a number is skipped before it claims the id, so a later row of
                    // the same contact that has a number can still be kept.
                    if (number == null || number.isEmpty()) continue;
                    // An empty display name falls back to the number, so the T9 key and the name
                    // sort still have text.
                    if (name == null || name.isEmpty()) name = number;
                    if (normalized == null || normalized.isEmpty()) {
                        // The provider's normalized form is used when present; otherwise the app's
                        // own normalizer fills it in.
                        normalized = PhoneNumberFormatter.normalize(number);
                    }
                    ContactEntity entity = new ContactEntity();
                    entity.id = id;
                    entity.name = name;
                    entity.number = number;
                    entity.normalizedNumber = normalized;
                    // The T9 key is built from the name after the fallback above.
                    entity.t9Key = T9SearchHelper.nameToT9Key(name);
                    entity.photoUri = photo;
                    byId.put(id, entity);
                }
            }
        } catch (Exception e) {
            // On any provider error nothing is written, and the finally block still closes the
            // cursor.
            return; // provider error; skip this cycle
        } finally {
            if (cursor != null) cursor.close();
        }
        // Taking the map's values loses the query's name order.
        List<ContactEntity> entities = new ArrayList<>(byId.values());
        // An empty result returns before the prune, so a query that finds no contacts leaves the
        // cache as it was.
        if (entities.isEmpty()) return;
        // Upserting before pruning means surviving contacts are updated in place.
        contactDao.upsertAll(entities);
        // Drop cache rows for contacts that no longer exist on the device.
        contactDao.deleteMissing(new ArrayList<>(byId.keySet()));
    }

    // ---------------------------------------------------------------- contacts

    public LiveData<List<ContactEntity>> observeContacts() {
        return contactDao.observeAll();
    }

    public ContactEntity getById(long id) {
        // Runs the DAO lookup on the calling thread.
        return contactDao.getById(id);
    }

    // --------------------------------------------------------------- favorites

    public LiveData<List<FavoriteEntity>> observeFavorites() {
        return favoriteDao.observeAll();
    }

    public LiveData<FavoriteEntity> observeFavorite(long contactId) {
        return favoriteDao.observeByContactId(contactId);
    }

    public FavoriteEntity getFavorite(long contactId) {
        return favoriteDao.getByContactId(contactId);
    }

    public boolean isFavorite(long contactId) {
        // Queries on the calling thread; returns true when any favorite row exists for that
        // contact id.
        return getFavorite(contactId) != null;
    }

    /**
     * Sets a contact's favorite status. When {@code favorite} is true the
     * contact is inserted as a favorite; otherwise it is removed. Runs on the
     * repository's background executor.
     */
    public void setFavorite(ContactEntity contact, boolean favorite) {
        // The id is captured now, but name, number and photo are read from contact only when the
        // task runs.
        final long id = contact.id;
        executor.execute(() -> {
            if (favorite) {
                favoriteDao.getByContactId(id);
                FavoriteEntity entity = new FavoriteEntity();
                entity.contactId = id;
                entity.name = contact.name;
                entity.number = contact.number;
                entity.photoUri = contact.photoUri;
                // dateAdded is recorded in epoch milliseconds.
                entity.dateAdded = System.currentTimeMillis();
                favoriteDao.insert(entity);
            } else {
                favoriteDao.deleteByContactId(id);
            }
        });
    }

    /**
     * Sets a favorite using explicit contact fields, for entries that aren't
     * backed by a {@link ContactEntity}.
     */
    public void setFavorite(long contactId, String name, String number, String photoUri, boolean favorite) {
        executor.execute(() -> {
            if (favorite) {
                FavoriteEntity entity = new FavoriteEntity();
                entity.contactId = contactId;
                entity.name = name;
                entity.number = number;
                entity.photoUri = photoUri;
                entity.dateAdded = System.currentTimeMillis();
                // The fields are stored exactly as passed; nothing here checks them against the
                // contacts cache.
                favoriteDao.insert(entity);
            } else {
                favoriteDao.deleteByContactId(contactId);
            }
        });
    }

    /** Parses a stored photo URI string, or returns null when none is set. */
    public static Uri photoUriOf(String cached) {
        // Null in gives null out; any other string is parsed as is.
        return cached == null ? null : Uri.parse(cached);
    }
}
