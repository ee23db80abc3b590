package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The locks of the widget: one table, homelock, in a database file of its own (the device list's
 * homelock has other columns).
 */
public class WidgetDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "lannomexwidget.db";
    private static final int DATABASE_VERSION = 1;

    public WidgetDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // WidgetDBManager inserts by position: _id, username, password, mac, devicename
        db.execSQL("CREATE TABLE IF NOT EXISTS homelock"
                + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, username TEXT, password TEXT, mac TEXT, devicename TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
