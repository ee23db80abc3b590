/*
 * Opens the lannomexhome.db file through SQLiteOpenHelper and creates the homelock table, whose
 * columns match the fields of SaveUserData.
 */
package com.lannomex.bluetooth.anlockbluenewface.sqlitedb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The saved locks and lamps of the device list: one table, homelock.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lannomexhome.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade for a database at an older version, and
     * onUpgrade here changes nothing.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is first created, so column changes here do
        // not reach a database that already exists.
        db.execSQL("CREATE TABLE IF NOT EXISTS homelock"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT, mac TEXT,"
                + " devicetype TEXT, deviceattr TEXT, devicename TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
