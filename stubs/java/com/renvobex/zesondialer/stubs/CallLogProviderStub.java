/*
 * Stand-in for the system call-log provider (authority call_log) when the app runs on its host,
 * Robolectric, where no such provider exists. It keeps calls in an in-memory SQLite table whose
 * column names are the CallLog.Calls ones, so the app's projection, selection, arguments and sort
 * order (a LIMIT clause included) run as they are. Calls.CONTENT_URI answers query, insert (NUMBER,
 * CACHED_NAME, TYPE, DATE, DURATION, CACHED_PHOTO_URI, PHONE_ACCOUNT_ID,
 * PHONE_ACCOUNT_COMPONENT_NAME) and delete by selection.
 */
package com.renvobex.zesondialer.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

public class CallLogProviderStub extends ContentProvider {

    private SQLiteDatabase db;

    /** Creates the provider and registers it under call_log for the running test. */
    public static CallLogProviderStub register() {
        return Robolectric.setupContentProvider(CallLogProviderStub.class, CallLog.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
                + " name TEXT, type INTEGER, date INTEGER, duration INTEGER, photo_uri TEXT,"
                + " subscription_id TEXT, subscription_component_name TEXT)");
        return true;
    }

    private static void check(Uri uri) {
        if (!Calls.CONTENT_URI.getPath().equals(uri.getPath())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        check(uri);
        return db.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = db.insertOrThrow("calls", Calls.NUMBER, values);
        return ContentUris.withAppendedId(Calls.CONTENT_URI, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return db.delete("calls", selection, selectionArgs);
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
