/*
 * Holds what several tests share: the two device folders the app writes, a rule that deletes only
 * the parts of them a test run created, user 110 in the shadow UserManager, and a bounded poll for
 * work posted back to the main thread. The rule records missing roots in before() and deletes them
 * in after().
 */
package com.miui.maintenancemode;

import static com.miui.maintenancemode.constant.MaintenanceModeConstant.FLAG_MAINTENANCE_MODE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ID;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.UserManager;

import com.miui.maintenancemode.utils.FileUtils;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What several tests share: the device folders, user 110, and bounded waits. */
public final class TestSupport {
    public static final File MAINTENANCE_DIR = new File(FileUtils.MAINTENANCE_MODE_PATH);
    public static final File RECOVERY_DIR = new File("/cache/recovery");

    private TestSupport() {
    }

    /** A rule that removes, after each test, the parts of the device folders this machine lacked before it. */
    public static ExternalResource deviceFolders() {
        return new ExternalResource() {
            private final List<File> mAbsentRoots = new ArrayList<>();

            @Override
            protected void before() {
                for (File folder : new File[] {MAINTENANCE_DIR, RECOVERY_DIR}) {
                    File root = null;
                    // Walks up from the folder while each path is missing, so root ends as the
                    // highest missing ancestor. If /cache is absent, root is /cache and the whole
                    // tree is deleted after the test. If only /cache/recovery is absent, root is
                    // that folder. If the folder exists, root stays null and nothing is recorded.
                    for (File f = folder; f != null && !f.exists(); f = f.getParentFile()) {
                        root = f;
                    }
                    if (root != null) {
                        mAbsentRoots.add(root);
                    }
                }
            }

            @Override
            protected void after() {
                mAbsentRoots.forEach(TestSupport::deleteTree);
            }
        };
    }

    /**
     * Works depth first, so each folder is emptied before its own delete; listFiles gives null for
     * plain files, which ends the recursion, and failed deletes are ignored.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    /** User 110 as the device holds it once the maintenance space exists. */
    public static void addMaintenanceUser(UserManager userManager) {
        shadowOf(userManager).addUser(MAINTENANCE_MODE_ID, "maintenance", FLAG_MAINTENANCE_MODE);
    }

    /** Polls the condition, running what background threads posted to the main thread meanwhile. */
    public static void waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        // Checks before sleeping, so a condition that is already true returns at once; otherwise
        // it fails after the deadline and runs the main looper after each 100 ms nap, so a 5,000
        // ms wait polls about 50 times.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
