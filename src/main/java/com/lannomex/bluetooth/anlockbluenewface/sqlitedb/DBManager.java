/*
 * Keeps one writable SQLite handle, opened through DatabaseHelper, and runs inserts, updates,
 * deletes and queries on the homelock table, converting its rows to and from SaveUserData. Inserts
 * and the name update run inside explicit transactions, while deletes run as single statements.
 * Reads either build a fresh list or object from a cursor, or hand the open cursor to the caller.
 * The handle stays open from construction until closeDB and nothing reopens it, so closeDB must be
 * the last call.
 */
package com.lannomex.bluetooth.anlockbluenewface.sqlitedb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DBManager {

    private static final String TAG = DBManager.class.getSimpleName();

    private DatabaseHelper helper;
    private SQLiteDatabase db;

    public DBManager(Context context) {
        Log.d(TAG, "DBManager --> Constructor");
        helper = new DatabaseHelper(context);
        // Opened once here and shared by every method below.
        db = helper.getWritableDatabase();
    }

    /**
     * add records in one transaction
     *
     * @param senddatalist records to insert
     */
    public void addlist(List<SaveUserData> senddatalist) {
        // The whole list is one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of this call. An empty list commits
        // nothing.
        db.beginTransaction(); // 开始事务
        try {
            for (SaveUserData datadeal : senddatalist) {

                // _id is passed as null rather than taken from the record, and the six other
                // values follow the placeholder order.
                db.execSQL(
                        "INSERT INTO homelock(_id,username,password,mac,devicetype,deviceattr,devicename) VALUES(null, ?, ?, ?, ?, ?, ?)",
                        new Object[]{datadeal.getUsername(),
                                datadeal.getPassword(), datadeal.getMac(),
                                datadeal.getDevicetype(),
                                datadeal.getDeviceattr(),
                                datadeal.getDevicename()});
            }
            db.setTransactionSuccessful(); // 设置事务成功完成
        } finally {
            db.endTransaction(); // 结束事务
        }
    }

    public void add(SaveUserData udata) {
        db.beginTransaction(); // 开始事务
        try {

            db.execSQL(
                    "INSERT INTO homelock(_id,username,password,mac,devicetype,deviceattr,devicename) VALUES(null, ?, ?, ?, ?, ?, ?)",
                    new Object[]{udata.getUsername(),
                            udata.getPassword(), udata.getMac(),
                            udata.getDevicetype(),
                            udata.getDeviceattr(),
                            udata.getDevicename()});

            db.setTransactionSuccessful(); // 设置事务成功完成
        } finally {
            db.endTransaction(); // 结束事务
        }
    }

    /**
     * update device name of a record by id
     *
     * @param senddata record holding the id and the new name
     */
    public void UpdateName(SaveUserData senddata) {
        db.beginTransaction(); // 开始事务
        try {
            ContentValues cv = new ContentValues();
            cv.put("devicename", senddata.getDevicename());


            // Only devicename changes, and rows are matched by getId. If no row has that id,
            // nothing is updated and no error is raised.
            db.update("homelock", cv, "_id = ?",
                    new String[]{String.valueOf(senddata.getId())});
            db.setTransactionSuccessful(); // 设置事务成功完成
        } finally {
            db.endTransaction(); // 结束事务
        }
    }

    /**
     * delete a record by id
     *
     * @param udata record to delete
     */
    public void delete(SaveUserData udata) {
        // A missing id simply deletes nothing.
        db.delete("homelock", "_id = ?",
                new String[]{String.valueOf(udata.getId())});
    }

    public void deletemac(String delmac) {
        // Removes every row with this mac whatever its user name. The mac is trimmed first, so a
        // null argument throws before the delete.
        db.delete("homelock", "mac = ?",
                new String[]{delmac.trim()});
    }

    public void deletemacandusername(String delmac, String username) {
        // The mac is trimmed, but the user name is matched exactly as given.
        db.delete("homelock", "mac = ? and username=?",
                new String[]{delmac.trim(), username});
    }

    public void deleteall() {
        // A null where clause deletes all rows.
        db.delete("homelock", null,
                null);
    }

    /**
     * query all records, return list
     *
     * @return List<SaveUserData>
     */
    public List<SaveUserData> query() {
        ArrayList<SaveUserData> userlist = new ArrayList<SaveUserData>();
        SaveUserData udata = null;
        // Reads through queryTheCursor and closes that cursor itself; an empty table gives an
        // empty list.
        Cursor c = queryTheCursor();
        while (c.moveToNext()) {
            udata = new SaveUserData();

            udata.setId(c.getInt(c.getColumnIndex("_id")));
            udata.setUsername(c.getString(c.getColumnIndex("username")));
            udata.setPassword(c.getString(c.getColumnIndex("password")));
            udata.setMac(c.getString(c.getColumnIndex("mac")));
            udata.setDevicetype(c.getString(c.getColumnIndex("devicetype")));
            udata.setDeviceattr(c.getString(c.getColumnIndex("deviceattr")));
            udata.setDevicename(c.getString(c.getColumnIndex("devicename")));
            userlist.add(udata);
        }
        c.close();
        return userlist;
    }


    public SaveUserData querymac(String mac, String username) {
        SaveUserData udata = null;
        boolean found = false;
        // Both arguments are trimmed, so a null in either one throws NullPointerException.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM homelock WHERE mac=? and username=?",
                new String[]{mac.trim(), username.trim()});
        // Only the first matching row is read. When no row matches the method returns null, so
        // callers must check for it.
        if (cursor.moveToFirst()) {
            if (!found) {
                udata = new SaveUserData();
            }
            udata.setId(cursor.getInt(cursor.getColumnIndex("_id")));
            udata.setUsername(cursor.getString(cursor.getColumnIndex("username")));
            udata.setPassword(cursor.getString(cursor.getColumnIndex("password")));
            udata.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            udata.setDevicetype(cursor.getString(cursor.getColumnIndex("devicetype")));
            udata.setDeviceattr(cursor.getString(cursor.getColumnIndex("deviceattr")));
            udata.setDevicename(cursor.getString(cursor.getColumnIndex("devicename")));
        }
        cursor.close();
        return udata;
    }

    /**
     * query all records, return cursor
     *
     * @return Cursor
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
        // After this, every other method on this instance works on a closed database.
        Log.d(TAG, "DBManager --> closeDB");
        // 释放数据库资源
        db.close();
    }


}
