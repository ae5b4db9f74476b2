/*
 * Answers queries on URI_ADDRESSES only, passing them straight to the Database table. It ties each
 * cursor to that URI, so a loader holding the cursor reloads when Database announces a change.
 * Inserts, deletes and updates throw.
 */
package com.fenvivex.localstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the saved addresses to the address list's loader. Changes go through Database, which
 * announces them on URI_ADDRESSES, so the provider itself is read-only.
 */
public class DataProvider extends ContentProvider {

    public static final String AUTHORITY = "com.fenvivex.android.provider";
    public static final Uri URI_ADDRESSES = Uri.parse("content://" + AUTHORITY + "/" + Database.TABLE_ADDRESSES);

    private Database database;

    @Override
    public boolean onCreate() {
        database = new Database(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The whole URI must match, so a URI with a row id added, such as .../addresses/5, is
        // rejected.
        if (!URI_ADDRESSES.equals(uri)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        Cursor cursor = database.getReadableDatabase().query(Database.TABLE_ADDRESSES, projection, selection, selectionArgs, null, null, sortOrder);
        // This URI must be the one Database notifies on, or open cursors would not learn of
        // changes.
        cursor.setNotificationUri(getContext().getContentResolver(), URI_ADDRESSES);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gets the directory type here, without the check that query makes.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + Database.TABLE_ADDRESSES;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Addresses are written through Database");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Addresses are written through Database");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Addresses are written through Database");
    }
}
