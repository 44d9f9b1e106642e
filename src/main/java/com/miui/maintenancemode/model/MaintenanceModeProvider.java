/*
 * Receives insert requests with camera record values and stores them. It prefers the file write of
 * FileUtils.writeCameraFilesWithoutDb and falls back to a SQLite table only when that write
 * reports failure. The database is opened for writing once in onCreate and reused by every insert.
 * Delete, update and query all log and throw SecurityException, so the only operation that works
 * is insert.
 */
package com.miui.maintenancemode.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.miui.maintenancemode.utils.FileUtils;

public class MaintenanceModeProvider extends ContentProvider {

    private static final String TAG = "MaintenanceModeProvider";
    private SQLiteDatabase mSQLiteDatabase;
    private Context mContext;

    @Override
    public boolean onCreate() {
        mContext = getContext();
        mSQLiteDatabase = new DbOpenHelper(mContext).getWritableDatabase();
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Any URI is accepted and returned unchanged. Observers of that URI are notified only when
        // the values went to the database.
        boolean result = FileUtils.writeCameraFilesWithoutDb(values);
        Log.d(TAG, "Write for maintenance_mode dir result = " + result);
        if (!result) {
            mSQLiteDatabase.insert(DbOpenHelper.CAMERA_TABLE_NAME, null, values);
            mContext.getContentResolver().notifyChange(uri, null);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Log.e(TAG, "Delete operation is not supported");
        throw new SecurityException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Log.e(TAG, "Update operation is not supported");
        throw new SecurityException();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Log.e(TAG, "Query operation is not supported");
        throw new SecurityException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Creates the camera table the first time maintenance_mode.db is opened. Its columns are an
     * autoincrement id, ROM_VERSION, ERROR_ID, DATE_TIME and CAMERA_ID, and the keys of the
     * inserted ContentValues must match these names.
     */
    private static class DbOpenHelper extends SQLiteOpenHelper {
        public static final String CAMERA_TABLE_NAME = "camera";
        private static final String DB_NAME = "maintenance_mode.db";
        private static final int DB_VERSION = 1;

        public DbOpenHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS camera(id integer primary key autoincrement"
                    + ", ROM_VERSION varchar(30), ERROR_ID integer"
                    + ",DATE_TIME varchar(30), CAMERA_ID integer)");
        }

        /**
         * Only logs, so raising DB_VERSION leaves the existing schema unchanged.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d(TAG, "onUpgrade");
        }
    }
}
