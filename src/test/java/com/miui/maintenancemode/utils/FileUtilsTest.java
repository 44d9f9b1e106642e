/*
 * Checks, under Robolectric, how FileUtils writes a cursor to a CSV file in the maintenance
 * folder, switches the secure_password line of the recovery parameters file, and empties the
 * maintenance folder. Each test works on real files under MAINTENANCE_DIR and RECOVERY_DIR, which
 * the deviceFolders rule supplies and setUp creates, then reads them back.
 */
package com.miui.maintenancemode.utils;

import static com.miui.maintenancemode.TestSupport.MAINTENANCE_DIR;
import static com.miui.maintenancemode.TestSupport.RECOVERY_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.MatrixCursor;
import android.os.SystemProperties;

import com.miui.maintenancemode.TestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private static final File CSV = new File(MAINTENANCE_DIR, "aftersales.csv");
    private static final File PARAMS = new File(RECOVERY_DIR, "last_extension_parameters");
    private static final String[] CAMERA_COLUMNS = {"id", "ROM_VERSION", "ERROR_ID", "DATE_TIME", "CAMERA_ID"};

    @Rule
    public final ExternalResource mDeviceFolders = TestSupport.deviceFolders();

    @Before
    public void setUp() {
        // The tests write into these folders directly, so both must exist before each test; mkdirs
        // leaves a folder that is already there as it is.
        MAINTENANCE_DIR.mkdirs();
        RECOVERY_DIR.mkdirs();
    }

    @Test
    public void writeFilesDbToCsvPutsEachValueUnderItsColumnName() throws Exception {
        MatrixCursor cursor = new MatrixCursor(CAMERA_COLUMNS);
        cursor.addRow(new Object[] {1, "V14.1", 7, "2026-12-15 10:00", 0});
        cursor.addRow(new Object[] {2, "V14.1", 8, "2026-12-15 11:00", 1});

        assertTrue(FileUtils.writeFilesDbToCsv(cursor, true));

        // The header and every row leave out the id column, so five cursor columns give four
        // fields per line; the second row 2,V14.1,8,…,1 becomes V14.1,8,…,1.
        assertEquals(List.of("ROM_VERSION,ERROR_ID,DATE_TIME,CAMERA_ID",
                "V14.1,7,2026-12-15 10:00,0", "V14.1,8,2026-12-15 11:00,1"), Files.readAllLines(CSV.toPath()));
        // writeFilesDbToCsv closes the cursor itself, here after writing and below on an empty
        // cursor.
        assertTrue(cursor.isClosed());
    }

    @Test
    public void writeFilesDbToCsvWritesNothingForAnEmptyCursor() {
        MatrixCursor cursor = new MatrixCursor(CAMERA_COLUMNS);

        // With no rows the call returns false and creates no CSV file.
        assertFalse(FileUtils.writeFilesDbToCsv(cursor, true));

        assertFalse(CSV.exists());
        assertTrue(cursor.isClosed());
    }

    @Test
    public void secureFlagSwitchesKeepTheOtherLinesAndDeleteFlagRemovesTheFile() throws Exception {
        // A second line in the file shows that switching the flag rewrites only the
        // secure_password line and keeps the rest.
        Files.write(PARAMS.toPath(), List.of("wipe_data=0", "secure_password=0"));

        FileUtils.openSecureFlag();
        List<String> opened = Files.readAllLines(PARAMS.toPath());
        assertTrue(opened.containsAll(List.of("wipe_data=0", "secure_password=1")));
        assertFalse(opened.contains("secure_password=0"));

        FileUtils.closeSecureFlag();
        List<String> closed = Files.readAllLines(PARAMS.toPath());
        assertTrue(closed.containsAll(List.of("wipe_data=0", "secure_password=0")));
        assertFalse(closed.contains("secure_password=1"));

        FileUtils.deleteFlag();
        assertFalse(PARAMS.exists());
    }

    @Test
    public void openSecureFlagOnQcomCreatesTheMissingFileWithTheFlag() throws Exception {
        // With ro.hardware set to qcom and no parameters file yet, opening the flag creates the
        // file holding only that line.
        SystemProperties.set("ro.hardware", "qcom");

        FileUtils.openSecureFlag();

        assertEquals(List.of("secure_password=1"), Files.readAllLines(PARAMS.toPath()));
    }

    @Test
    public void deleteAllFilesKeepsOnlyTheCustomerPowerChecker() throws Exception {
        // A file in a subfolder shows that deletion reaches below the top level.
        File nested = new File(MAINTENANCE_DIR, "logs");
        assertTrue(nested.mkdir());
        Files.writeString(new File(nested, "camera.log").toPath(), "x");
        Files.writeString(CSV.toPath(), "x");
        Files.writeString(new File(MAINTENANCE_DIR, "customerpowerchecker.db").toPath(), "x");

        FileUtils.deleteAllFiles(MAINTENANCE_DIR);

        assertFalse(new File(nested, "camera.log").exists());
        assertFalse(CSV.exists());
        assertTrue(new File(MAINTENANCE_DIR, "customerpowerchecker.db").exists());
    }
}
