package com.fenvivex.localstorage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The device's copy of the user's addresses: one row per address id, holding the Address JSON
 * and whether the address is visible. Every change is announced on DataProvider.URI_ADDRESSES so
 * that lists showing it reload.
 */
public class Database extends SQLiteOpenHelper {

    private static final String DB_NAME = "fenvivex.db";
    private static final int DB_VERSION = 1;
    static final String TABLE_ADDRESSES = "addresses";

    private final Context context;

    public Database(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.context = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_ADDRESSES + " (_id INTEGER PRIMARY KEY, jsonaddress TEXT NOT NULL, visibleaddress INTEGER NOT NULL DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESSES);
        onCreate(db);
    }

    /**
     * Inserts the address, or replaces the row with the same id. Returns false when the JSON
     * can't be read or the row was not written.
     */
    public boolean addUpdAddress(int id, String jsonAddress) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("jsonaddress", jsonAddress);
        try {
            values.put("visibleaddress", new JSONObject(jsonAddress).optBoolean("visible", true) ? 1 : 0);
        } catch (JSONException e) {
            return false;
        }
        long row = getWritableDatabase().insertWithOnConflict(TABLE_ADDRESSES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        notifyAddressesChanged();
        return row != -1;
    }

    public void deleteAddress(int id) {
        getWritableDatabase().delete(TABLE_ADDRESSES, "_id=?", new String[]{String.valueOf(id)});
        notifyAddressesChanged();
    }

    public int getAddressesCount() {
        Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_ADDRESSES + " WHERE visibleaddress=?", new String[]{"1"});
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }

    private void notifyAddressesChanged() {
        context.getContentResolver().notifyChange(DataProvider.URI_ADDRESSES, null);
    }
}
