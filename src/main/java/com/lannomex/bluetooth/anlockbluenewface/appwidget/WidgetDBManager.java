/*
 * Keeps the widget's saved lock entries in the SQLite table homelock. The constructor opens one
 * writable database from WidgetDatabaseHelper, and every method then shares that handle. Rows are
 * written from SaveUserData objects. They are read back as a list of WidgetSaveUserData, as one
 * SaveUserData matched on mac and username, or as a raw cursor. They are removed by id, by mac, by
 * mac plus username, or all at once. closeDB must come last, because nothing reopens the handle.
 */
package com.lannomex.bluetooth.anlockbluenewface.appwidget;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lannomex.bluetooth.anlockbluenewface.sqlitedb.SaveUserData;

import java.util.ArrayList;
import java.util.List;

public class WidgetDBManager {

    private WidgetDatabaseHelper helper;
    private SQLiteDatabase db;
    private final static String TAG = WidgetDBManager.class.getSimpleName();

    public WidgetDBManager(Context context) {
        Log.d(TAG,"DBManager --> Constructor");
        helper = new WidgetDatabaseHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * add save user data
     */
    public void addlist(List<SaveUserData> senddatalist) {
        // One transaction around the loop makes the whole list commit together. If any insert
        // throws, setTransactionSuccessful is skipped and endTransaction rolls back every row of
        // this call. An empty list commits nothing.
        db.beginTransaction();
        try {
            for ( SaveUserData i : senddatalist) {
                // No column list is given, so values bind by position: null for the first column,
                // then username, password, mac and devicename, which must match the table's column
                // order.
                db.execSQL("INSERT INTO homelock VALUES(null, ?, ?, ?, ?)", new Object[]{i.getUsername(), i.getPassword(), i.getMac(), i.getDevicename()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * add save user data
     */
    public void add(SaveUserData udata) {
        db.beginTransaction();
        try {
            db.execSQL("INSERT INTO homelock VALUES(null, ?, ?, ?, ?)", new Object[]{udata.getUsername(), udata.getPassword(), udata.getMac(), udata.getDevicename()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * delete usr
     */
    public void delete(SaveUserData udata) {
        db.delete("homelock", "_id = ?", new String[]{String.valueOf(udata.getId())});
    }
    /**
     * delete usr
     */
    public void deletemac(String delmac) {
        // The mac is trimmed before matching, so passing " AA " deletes rows stored as "AA".
        db.delete("homelock", "mac = ?", new String[]{delmac.trim()});
    }
    /**
     * delete usr
     */
    public void deletemacandusername(String delmac, String username) {
        // Only the mac is trimmed here, while querymac trims both, so the username must match the
        // stored value exactly, spaces included.
        db.delete("homelock", "mac = ? and username=?", new String[]{delmac.trim(), username});
    }
    public void deleteall()
    {
        db.delete( "homelock",null,null);
    }
    /**
     * get all user information
     */
    public List<WidgetSaveUserData> query() {
        ArrayList<WidgetSaveUserData> userlist = new ArrayList<WidgetSaveUserData>();
        WidgetSaveUserData udata;
        Cursor c = queryTheCursor();
        // Rows come back in the order the plain SELECT returns them; an empty table yields an
        // empty list, never null.
        while (c.moveToNext()) {
            udata = new WidgetSaveUserData();
            udata.setId(c.getInt(c.getColumnIndex("_id")));
            udata.setUsername(c.getString(c.getColumnIndex("username")));
            udata.setPassword(c.getString(c.getColumnIndex("password")));
            udata.setMac(c.getString(c.getColumnIndex("mac")));
            udata.setDevicename(c.getString(c.getColumnIndex("devicename")));
            userlist.add(udata);
        }
        c.close();
        return userlist;
    }
    /**
     * get the user information for a mac and username, or null if none
     */
    public SaveUserData querymac(String mac,String username) {
        SaveUserData udata=null;
        int i=0;

        Cursor c =db.rawQuery("SELECT * FROM homelock WHERE mac=? and username=?", new String[]{mac.trim(), username.trim()});
        // Only the first matching row is read; further rows with the same mac and username are
        // ignored, and no match leaves the result null.
        if (c.moveToFirst()) {
            if (i == 0) udata = new SaveUserData();
            udata.setId(c.getInt(c.getColumnIndex("_id")));
            udata.setUsername(c.getString(c.getColumnIndex("username")));
            udata.setPassword(c.getString(c.getColumnIndex("password")));
            udata.setMac(c.getString(c.getColumnIndex("mac")));
            udata.setDevicename(c.getString(c.getColumnIndex("devicename")));
        }
        c.close();
        return udata;
    }
    /**
     * get all user information
     */
    public Cursor queryTheCursor() {
        // The caller owns the returned cursor and must close it, as query does.
        Cursor c = db.rawQuery("SELECT * FROM homelock", null);
        return c;
    }

    /**
     * close database
     */
    public void closeDB() {
        Log.d(TAG, "DBManager --> closeDB");
        db.close();
    }
}
