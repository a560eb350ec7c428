/*
 * Stand-in for the system call-log provider (authority call_log) when the app runs on its host,
 * Robolectric, where no such provider exists. It keeps calls in an in-memory SQLite table whose
 * column names are the CallLog.Calls ones, so the app's projection, selection, arguments, sort
 * order and limit argument run as they are. Like the system provider, it reads them with a strict
 * grammar, so a LIMIT written into the sort order is refused. Calls.CONTENT_URI answers query,
 * insert (NUMBER, CACHED_NAME, TYPE, DATE, DURATION, CACHED_PHOTO_URI, PHONE_ACCOUNT_ID,
 * PHONE_ACCOUNT_COMPONENT_NAME) and delete by selection.
 */
package com.renvobex.zesondialer.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class CallLogProviderStub extends ContentProvider {

    private static final String[] COLUMNS = {Calls._ID, Calls.NUMBER, Calls.CACHED_NAME, Calls.TYPE,
            Calls.DATE, Calls.DURATION, Calls.CACHED_PHOTO_URI, Calls.PHONE_ACCOUNT_ID,
            Calls.PHONE_ACCOUNT_COMPONENT_NAME};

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
        return select(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) return select(uri, projection, null, null, null, null);
        int limit = args.getInt(ContentResolver.QUERY_ARG_LIMIT);
        return select(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS),
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                limit > 0 ? String.valueOf(limit) : null);
    }

    private Cursor select(Uri uri, String[] projection, String selection, String[] selectionArgs,
                          String sortOrder, String limit) {
        check(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("calls");
        // With its columns named, any other word such as LIMIT is refused where the grammar is read.
        Map<String, String> columns = new HashMap<>();
        for (String column : COLUMNS) columns.put(column, column);
        builder.setProjectionMap(columns);
        builder.setStrictGrammar(true);
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder, limit);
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
