/*
 * Stand-in for the Cocos engine's local storage, the script's key-value store in SQLite. It is
 * open once CocosActivity has started.
 */
package com.cocos.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class CocosLocalStorage {
    public static SQLiteDatabase mDatabase;

    /**
     * The engine's own init takes the database and table names as arguments; this stub fixes them
     * to jsb.sqlite and data.
     */
    static synchronized void init(Context context) {
        if (mDatabase == null) {
            mDatabase = context.openOrCreateDatabase("jsb.sqlite", Context.MODE_PRIVATE, null);
            mDatabase.execSQL("CREATE TABLE IF NOT EXISTS data(key TEXT PRIMARY KEY, value TEXT)");
        }
    }

    public static String getItem(String key) {
        try (Cursor cursor = mDatabase.rawQuery("SELECT value FROM data WHERE key = ?", new String[]{key})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public static void setItem(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("key", key);
        values.put("value", value);
        mDatabase.insertWithOnConflict("data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
