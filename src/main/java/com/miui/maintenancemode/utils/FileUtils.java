/*
 * Writes camera error records to a CSV file in the maintenance-mode directory and toggles a
 * secure-password flag in a recovery parameters file. CSV rows come either from a database cursor
 * (the file is overwritten) or one record at a time (appended), and the file is then made readable
 * and writable by everyone. The flag toggles read the parameters file into a shared static set,
 * swap one flag line for its opposite, rewrite the file from that set and then clear it. Each
 * toggle expects the set to be empty at the start, which that final clear provides.
 */
package com.miui.maintenancemode.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemProperties;
import android.util.ArraySet;
import android.util.Log;

import com.miui.maintenancemode.constant.MaintenanceModeConstant;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class FileUtils {
    /**
     * Read once at class load; it chooses which recovery directory the parameters file path uses.
     */
    private static final boolean IS_VAB_DEVICE =
            SystemProperties.getBoolean("ro.build.ab_update", false);

    public static final String MAINTENANCE_MODE_PATH = "/data/local/maintenance_mode/";
    private static final String CAMERA_SVC = "/data/local/maintenance_mode/aftersales.csv";
    private static final String CUSTOMER_POWER_CHECKER =
            "/data/local/maintenance_mode/customerpowerchecker.db";
    private static final File CAMERA_FILE = new File(CAMERA_SVC);
    private static final String LAST_EXTENSION_PARAMETERS = IS_VAB_DEVICE ?
            "/mnt/rescue/recovery/last_extension_parameters" : "/cache/recovery/last_extension_parameters";
    private static final String OPEN_SECURE_FLAG = "secure_password=1";
    private static final String CLOSE_SECURE_FLAG = "secure_password=0";
    private static final File LAST_EXTENSION_PARAMETERS_FILE = new File(LAST_EXTENSION_PARAMETERS);

    /**
     * Filled by fileToStringSet; because it is an ArraySet, duplicate lines in the file collapse
     * into one entry.
     */
    private static final ArraySet<String> paramsReadSet = new ArraySet<>();
    /**
     * The toggles reassign this to paramsReadSet, so after the first toggle both fields refer to
     * the same set object.
     */
    private static ArraySet<String> paramsWriteSet = new ArraySet<>();

    private static final String TAG = "FileUtils";

    private FileUtils() {
        // do nothing
    }
    /**
     * Overwrites the CSV rather than appending, and closes the cursor in every case through the
     * finally block. It returns true only if rows were written and both permission changes
     * succeeded; an empty cursor gives false and leaves the file untouched.
     */
    public static boolean writeFilesDbToCsv(Cursor cursor, boolean needHead) {
        boolean result = false;
        try {
            int row = cursor.getCount();
            int columnCount = cursor.getColumnCount();
            if (row <= 0) {
                Log.e(TAG, "No data!");
            } else {
                try (FileWriter fileWriter = new FileWriter(CAMERA_FILE);
                     BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
                    cursor.moveToFirst();
                    if (needHead) {
                        writeTableHead(cursor, bufferedWriter, columnCount);
                    }
                    for (int i = 0; i < row; i++) {
                        cursor.moveToPosition(i);
                        // Column 0 is never exported; with columnCount 4, columns 1 and 2 are
                        // written followed by commas, then column 3 ends the row.
                        for (int j = 1; j < columnCount - 1; j++) {
                            bufferedWriter.write(cursor.getString(j) + ",");
                        }
                        bufferedWriter.write(cursor.getString(columnCount - 1));
                        bufferedWriter.newLine();
                    }
                    bufferedWriter.flush();
                    // set readable and writable
                    result = setFilePermission(CAMERA_FILE);
                    Log.d(TAG, "setFilePermission result = " + result);
                } catch (IOException e) {
                    Log.e(TAG, "writeFilesDbToCsv IO error!");
                }
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * ERROR_ID and CAMERA_ID must be present in values, because they are unboxed to int. The
     * return value reflects only the permission change, not whether the row was appended.
     */
    public static boolean writeCameraFilesWithoutDb(ContentValues values) {
        boolean result;
        String showRom = values.getAsString("ROM_VERSION");
        int errorId = values.getAsInteger("ERROR_ID");
        String errorTime = values.getAsString("DATE_TIME");
        int cameraId = values.getAsInteger("CAMERA_ID");
        // On first use this creates the parent directories and the file; later calls append
        // straight to the existing file.
        if (!CAMERA_FILE.exists()) {
            try {
                if (!CAMERA_FILE.getParentFile().exists()) {
                    result = CAMERA_FILE.getParentFile().mkdirs();
                    Log.d(TAG, "mkdirs result = " + result);
                }
                result = CAMERA_FILE.createNewFile();
                Log.d(TAG, "createNewFile result = " + result);
                appendNewLine(showRom, errorId, errorTime, cameraId);
            } catch (IOException e) {
                Log.e(TAG, "writeCameraFilesWithoutDb IO error!");
            }
        } else {
            appendNewLine(showRom, errorId, errorTime, cameraId);
        }

        result = setFilePermission(CAMERA_FILE);
        Log.d(TAG, "setFilePermission result = " + result);
        return result;
    }
    /**
     * Deletes files and empty directories recursively. A non-empty directory has only its children
     * removed, not itself. A missing root makes list() return null, and the exception handler
     * turns that into false.
     */
    public static boolean deleteAllFiles(File root) {
        boolean result = false;
        try {
            if (root.isFile() || root.list().length == 0) {
                // Compared against the absolute path, so only this exact path is kept.
                if (CUSTOMER_POWER_CHECKER.equals(root.getAbsolutePath())) {
                    // not delete customer power checker file.
                    Log.d(TAG, "Do not delete this file");
                    return result;
                }
                result = root.delete();
                Log.d(TAG, "Delete file result = " + result);
                return result;
            }
            File[] files = root.listFiles();
            for (File file : files) {
                // Overwritten for each child, so the result is that of the last child visited.
                result = deleteAllFiles(file);
            }
        } catch (Exception e) {
            Log.e(TAG, "Delete file failure!");
        }
        return result;
    }

    /**
     * Example: a file with lines a=1 and secure_password=1 is rewritten as a=1 and
     * secure_password=0. If the file can't be read, the set holds only the close flag and the file
     * is recreated with that single line.
     */
    public static void closeSecureFlag() {
        fileToStringSet(LAST_EXTENSION_PARAMETERS_FILE);
        paramsReadSet.remove(OPEN_SECURE_FLAG);
        paramsWriteSet = paramsReadSet;
        paramsWriteSet.add(CLOSE_SECURE_FLAG);
        stringSetToFile(LAST_EXTENSION_PARAMETERS_FILE);
        // Because the two fields alias the same set, this empties both for the next toggle.
        paramsReadSet.clear();
    }

    public static void openSecureFlag() {
        fileToStringSet(LAST_EXTENSION_PARAMETERS_FILE);
        paramsReadSet.remove(CLOSE_SECURE_FLAG);
        paramsWriteSet = paramsReadSet;
        paramsWriteSet.add(OPEN_SECURE_FLAG);
        stringSetToFile(LAST_EXTENSION_PARAMETERS_FILE);
        paramsReadSet.clear();
    }
    public static void deleteFlag() {
        // Removes the whole parameters file, not just the flag line; the delete result is ignored.
        LAST_EXTENSION_PARAMETERS_FILE.delete();
    }

    /**
     * Adds every line to the shared set instead of a new set, so the caller must start with an
     * empty set. Permissions are adjusted before reading and that result is ignored.
     */
    private static ArraySet<String> fileToStringSet(File fileName) {
        if (fileName == null) {
            return null;
        }
        setParamsFilePermission(fileName);
        try (FileInputStream fileInputStream = new FileInputStream(fileName);
             BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(fileInputStream))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                paramsReadSet.add(line);
            }
        } catch (IOException ex) {
            return null;
        }
        return paramsReadSet;
    }

    /**
     * Writes paramsWriteSet one entry per line and returns false if creation, permission setup or
     * writing fails. Permissions on a newly created file are set only on the qcom platform.
     */
    private static boolean stringSetToFile(File fileName) {
        if (!fileName.exists()) {
            try {
                boolean isCreated = fileName.createNewFile();
                boolean isModifyQcomFilePermission = true;
                if ("qcom".equals(SystemProperties.get(MaintenanceModeConstant.PLATFORM_PROP))) {
                    isModifyQcomFilePermission = setParamsFilePermission(fileName);
                }
                if (!isCreated || !isModifyQcomFilePermission) {
                    return false;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Opening with append false truncates the file before the size check below, so an empty
        // set leaves an empty file and returns false.
        try (FileOutputStream fileOutputStream = new FileOutputStream(fileName,
                false);
             OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8");
             BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
            if (paramsWriteSet.size() < 1) {
                return false;
            }
            // ArraySet index order follows its internal hashing, so lines may come out in a
            // different order than they were read.
            for (int i = 0; i < paramsWriteSet.size(); i++) {
                bufferedWriter.write(paramsWriteSet.valueAt(i));
                bufferedWriter.newLine();
            }
        } catch (IOException ex) {
            return false;
        }
        return true;
    }

    /**
     * Mirrors the row loop in writeFilesDbToCsv so the header skips column 0 exactly as the data
     * rows do.
     */
    private static void writeTableHead(Cursor cursor, BufferedWriter bufferedWriter,
                                       int columnCount) throws IOException {
        for (int i = 1; i < columnCount - 1; i++) {
            bufferedWriter.write(cursor.getColumnName(i) + ",");
        }
        // last column name without a trailing comma
        bufferedWriter.write(cursor.getColumnName(columnCount - 1));
        bufferedWriter.newLine();
    }

    /**
     * Appends one row in the order ROM version, error id, time, camera id; for example values R1,
     * 3, T, 0 give the line R1,3,T,0.
     */
    private static void appendNewLine(String showRom, int errorId, String errorTime,
                                      int cameraId) {
        try (FileOutputStream fileOutputStream = new FileOutputStream(CAMERA_FILE,
                true);
             OutputStreamWriter writer = new OutputStreamWriter(fileOutputStream, "UTF-8");
             BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
            String result = showRom
                    + ","
                    + errorId
                    + ","
                    + errorTime
                    + ","
                    + cameraId;
            bufferedWriter.write(result);
            bufferedWriter.newLine();
        } catch (IOException ex) {
            Log.e(TAG, "appendNewLine IO error!");
        }
    }

    private static boolean setFilePermission(File file) {
        // Passing false as ownerOnly applies the change to all users; the method reports success
        // only if both changes succeed.
        boolean isReadResult = file.setReadable(true, false);
        boolean isWriteResult = file.setWritable(true, false);
        return isReadResult && isWriteResult;
    }

    private static boolean setParamsFilePermission(File file) {
        boolean isReadResult = file.setReadable(true, false);
        // First clears write access for everyone, then grants it back to the owner only, leaving
        // the file readable by all but writable by the owner. Through short-circuit evaluation,
        // the owner grant isn't attempted if the first call fails.
        boolean isWriteResult = file.setWritable(false, false) && file.setWritable(true, true);
        return isReadResult && isWriteResult;
    }
}
