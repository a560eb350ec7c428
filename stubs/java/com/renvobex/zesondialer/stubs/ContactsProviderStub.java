/*
 * Stand-in for the system contacts provider (authority com.android.contacts) when the app runs on
 * its host, Robolectric, where no such provider exists. It keeps contacts and their data rows in an
 * in-memory SQLite database whose column names are the ContactsContract ones, so the app's own
 * projections, selections, arguments and sort orders run as they are. It answers queries on
 * Phone.CONTENT_URI, Email.CONTENT_URI, Data.CONTENT_URI and PhoneLookup.CONTENT_FILTER_URI/<number>,
 * which matches on the last seven digits of the number (all digits when shorter). Rows go in
 * through insert: Contacts.CONTENT_URI takes DISPLAY_NAME and PHOTO_URI; Data.CONTENT_URI takes
 * CONTACT_ID (or RAW_CONTACT_ID, one raw contact per contact), MIMETYPE, DATA1-DATA4, IS_PRIMARY
 * and IS_SUPER_PRIMARY; Phone.CONTENT_URI and Email.CONTENT_URI do the same with their MIME type
 * filled in. NORMALIZED_NUMBER is kept as given. Contacts.CONTENT_URI, with an id appended or a
 * selection, deletes contacts together with their data rows.
 */
package com.renvobex.zesondialer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import org.robolectric.Robolectric;

public class ContactsProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    /** Creates the provider and registers it under com.android.contacts for the running test. */
    public static ContactsProviderStub register() {
        return Robolectric.setupContentProvider(ContactsProviderStub.class,
                ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " display_name TEXT, photo_uri TEXT)");
        // min_match is set on phone rows only: the digits that PhoneLookup compares.
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                + " data1, data2, data3, data4, is_primary INTEGER NOT NULL DEFAULT 0,"
                + " is_super_primary INTEGER NOT NULL DEFAULT 0, min_match TEXT)");
        db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id, d.contact_id AS contact_id,"
                + " d.contact_id AS raw_contact_id, d.mimetype AS mimetype, d.data1 AS data1,"
                + " d.data2 AS data2, d.data3 AS data3, d.data4 AS data4,"
                + " d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                + " d.min_match AS min_match, c.display_name AS display_name,"
                + " c.photo_uri AS photo_uri, EXISTS (SELECT 1 FROM data p"
                + " WHERE p.contact_id = d.contact_id AND p.min_match IS NOT NULL)"
                + " AS has_phone_number FROM data d JOIN contacts c ON c._id = d.contact_id");
        db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, contact_id,"
                + " display_name, photo_uri, data1 AS number, data2 AS type, data3 AS label,"
                + " data4 AS normalized_number, min_match FROM data_view"
                + " WHERE min_match IS NOT NULL");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        String path = uri.getPath();
        if (Data.CONTENT_URI.getPath().equals(path)) {
            return db.query("data_view", projection, selection, selectionArgs, null, null,
                    sortOrder);
        }
        if (Phone.CONTENT_URI.getPath().equals(path)) {
            return queryWhere("data_view", "mimetype = ?", Phone.CONTENT_ITEM_TYPE, projection,
                    selection, selectionArgs, sortOrder);
        }
        if (Email.CONTENT_URI.getPath().equals(path)) {
            return queryWhere("data_view", "mimetype = ?", Email.CONTENT_ITEM_TYPE, projection,
                    selection, selectionArgs, sortOrder);
        }
        if (uri.getPathSegments().size() == 2 && PhoneLookup.CONTENT_FILTER_URI
                .getLastPathSegment().equals(uri.getPathSegments().get(0))) {
            return queryWhere("phone_lookup", "min_match = ?", minMatch(uri.getLastPathSegment()),
                    projection, selection, selectionArgs, sortOrder);
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    /** Runs a query with the stub's own condition and argument ahead of the caller's. */
    private Cursor queryWhere(String table, String own, String ownArg, String[] projection,
                              String selection, String[] selectionArgs, String sortOrder) {
        String where = TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[1 + extra];
        args[0] = ownArg;
        if (extra > 0) System.arraycopy(selectionArgs, 0, args, 1, extra);
        return db.query(table, projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        String path = uri.getPath();
        if (Contacts.CONTENT_URI.getPath().equals(path)) {
            long id = db.insertOrThrow("contacts", "display_name", row);
            return ContentUris.withAppendedId(Contacts.CONTENT_URI, id);
        }
        if (Phone.CONTENT_URI.getPath().equals(path)) {
            row.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        } else if (Email.CONTENT_URI.getPath().equals(path)) {
            row.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
        } else if (!Data.CONTENT_URI.getPath().equals(path)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (row.containsKey(Data.RAW_CONTACT_ID)) {
            row.put(Data.CONTACT_ID, row.getAsLong(Data.RAW_CONTACT_ID));
            row.remove(Data.RAW_CONTACT_ID);
        }
        if (Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))) {
            row.put("min_match", minMatch(row.getAsString(Phone.NUMBER)));
        }
        long id = db.insertOrThrow("data", null, row);
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    /** The last seven digits of a number, or all of them when it has fewer. */
    private static String minMatch(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.length() > 7 ? digits.substring(digits.length() - 7) : digits;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (!Contacts.CONTENT_URI.getPath().equals(uri.getPath())) {
            if (uri.getPathSegments().size() != 2 || !Contacts.CONTENT_URI.getLastPathSegment()
                    .equals(uri.getPathSegments().get(0))) {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
            selection = "_id = ?";
            selectionArgs = new String[]{String.valueOf(ContentUris.parseId(uri))};
        }
        int count = db.delete("contacts", selection, selectionArgs);
        db.delete("data", "contact_id NOT IN (SELECT _id FROM contacts)", null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("update is not supported by the stub");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
