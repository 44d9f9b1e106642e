package com.miui.maintenancemode;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What several tests share: removing the device folders that a test wrote, and bounded waits. */
public final class TestSupport {

    private TestSupport() {
    }

    /** For each folder, its topmost ancestor (or itself) that this machine lacks, for removal after a test. */
    public static List<File> absentRoots(File... folders) {
        List<File> roots = new ArrayList<>();
        for (File folder : folders) {
            File root = null;
            for (File f = folder.getAbsoluteFile(); f != null && !f.exists(); f = f.getParentFile()) {
                root = f;
            }
            if (root != null) {
                roots.add(root);
            }
        }
        return roots;
    }

    public static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** Polls the condition, running what background threads posted to the main thread meanwhile. */
    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
