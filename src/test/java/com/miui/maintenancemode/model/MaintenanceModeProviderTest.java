/*
 * Checks the camera-error content provider through the ContentResolver. An insert appends a CSV
 * line to aftersales.csv in the maintenance folder, and falls back to a camera table in
 * maintenance_mode.db when that folder can't be made. Query, update and delete all throw
 * SecurityException. The folder rule removes whatever the inserts created on the host.
 */
package com.miui.maintenancemode.model;

import static com.miui.maintenancemode.TestSupport.MAINTENANCE_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miui.maintenancemode.TestSupport;
import com.miui.maintenancemode.constant.MaintenanceModeConstant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceModeProviderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    @Rule
    public final ExternalResource mDeviceFolders = TestSupport.deviceFolders();

    @Test
    public void insertAppendsACameraErrorLineReadableAndWritableByAll() throws Exception {
        // Two inserts must give two lines in call order, so the file is appended to rather than
        // rewritten.
        mResolver.insert(MaintenanceModeConstant.CAMERA_PREF_URI, cameraError(7));
        mResolver.insert(MaintenanceModeConstant.CAMERA_PREF_URI, cameraError(8));

        File csv = new File(MAINTENANCE_DIR, "aftersales.csv");
        // Each line holds the values in the order ROM_VERSION, ERROR_ID, DATE_TIME, CAMERA_ID,
        // joined by commas.
        assertEquals(List.of("V14.1,7,2026-12-15 10:00,1", "V14.1,8,2026-12-15 10:00,1"),
                Files.readAllLines(csv.toPath()));
        // Reading POSIX permissions needs a file system that supports them; the file must be
        // readable and writable by other users.
        Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(csv.toPath());
        assertTrue(permissions.contains(PosixFilePermission.OTHERS_READ));
        assertTrue(permissions.contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void insertFallsBackToTheDatabaseWhereTheFileCannotBeMade() throws Exception {
        // Making the parent and then writing a plain file at the maintenance folder's own path
        // makes creating that folder fail, which forces the database path; mkdirs returning true
        // also shows the parent was absent, so the rule deletes it.
        assertTrue(MAINTENANCE_DIR.getParentFile().mkdirs());
        Files.writeString(MAINTENANCE_DIR.toPath(), "a file where the folder should be");

        mResolver.insert(MaintenanceModeConstant.CAMERA_PREF_URI, cameraError(7));

        // Opens the database read-only from the app's database path; exactly one row must hold the
        // inserted values.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(mContext.getDatabasePath("maintenance_mode.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT ROM_VERSION, ERROR_ID, DATE_TIME, CAMERA_ID FROM camera", null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("V14.1", cursor.getString(0));
            assertEquals(7, cursor.getInt(1));
            assertEquals(1, cursor.getInt(3));
        }
    }

    @Test
    public void queryUpdateAndDeleteAreRefused() {
        assertThrows(SecurityException.class,
                () -> mResolver.query(MaintenanceModeConstant.CAMERA_PREF_URI, null, null, null, null));
        assertThrows(SecurityException.class,
                () -> mResolver.update(MaintenanceModeConstant.CAMERA_PREF_URI, cameraError(7), null, null));
        assertThrows(SecurityException.class,
                () -> mResolver.delete(MaintenanceModeConstant.CAMERA_PREF_URI, null, null));
    }

    /**
     * Builds one camera error row; only ERROR_ID varies between calls.
     */
    private static ContentValues cameraError(int errorId) {
        ContentValues values = new ContentValues();
        values.put("ROM_VERSION", "V14.1");
        values.put("ERROR_ID", errorId);
        values.put("DATE_TIME", "2026-12-15 10:00");
        values.put("CAMERA_ID", 1);
        return values;
    }
}
