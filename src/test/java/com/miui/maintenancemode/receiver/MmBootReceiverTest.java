/*
 * Calls MmBootReceiver.onReceive with ACTION_LOCKED_BOOT_COMPLETED directly while user 110 exists,
 * and checks which path the receiver takes. While the owner's storage is locked, it switches to
 * user 110. Once that storage is unlocked, it starts MmNotificationService with
 * MAINTENANCE_MODE_ERROR. On an international build it does nothing. When the process runs as user
 * 110, it posts notification 100010 and adjusts packages.
 */
package com.miui.maintenancemode.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.TestSupport;

import host.HostServices;

import miui.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MmBootReceiverTest {
    private static final int MAINTENANCE_ID = 110;
    private final Application mContext = RuntimeEnvironment.getApplication();
    private final NotificationManager mNotifications = mContext.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        HostServices.install();
        TestSupport.addMaintenanceUser(mContext.getSystemService(UserManager.class));
    }

    @Test
    public void ownerStillLockedSwitchesToTheMaintenanceSpace() {
        boot();

        // With the owner still locked, maintenance_mode_user_id becomes 110, and neither the
        // notification service nor notification 100010 appears.
        assertEquals(MAINTENANCE_ID, Settings.Global.getInt(mContext.getContentResolver(), "maintenance_mode_user_id", 0));
        assertNull(shadowOf(mContext).getNextStartedService());
        assertNull(shadowOf(mNotifications).getNotification(100010));
    }

    @Test
    public void ownerAlreadyUnlockedTakesTheFailurePath() {
        // Unlocking user 0's credential-encrypted storage before the boot event is what selects
        // the failure path.
        HostServices.STORAGE.unlockCeStorage(0, null);

        boot();

        assertFailurePathStarted();
        // Reading with -1 as the default shows the setting was never written on this path.
        assertEquals(-1, Settings.Global.getInt(mContext.getContentResolver(), "maintenance_mode_user_id", -1));
    }

    @Test
    public void internationalBuildDoesNothing() {
        // The build flag is static and shared, so it is reset in finally before the assertion;
        // otherwise a failure would leak it into later tests.
        Build.IS_INTERNATIONAL_BUILD = true;
        try {
            HostServices.STORAGE.unlockCeStorage(0, null);
            boot();
        } finally {
            Build.IS_INTERNATIONAL_BUILD = false;
        }

        assertNull(shadowOf(mContext).getNextStartedService());
    }

    @Test
    public void maintenanceUserSetsItselfUp() {
        // Gives the process a uid that belongs to user 110, so the receiver acts as it would
        // inside the maintenance space.
        ShadowProcess.setUid(UserHandle.getUid(MAINTENANCE_ID, Process.myUid()));
        // com.android.mms is installed only for user 110 and com.miui.notes only for user 0. After
        // boot the first is unavailable to user 110, the second is available, and the provisioning
        // DefaultActivity is disabled for user 110.
        HostServices.PACKAGES.addPackage("com.android.mms", MAINTENANCE_ID);
        HostServices.PACKAGES.addPackage("com.miui.notes", 0);

        boot();

        Notification notification = shadowOf(mNotifications).getNotification(100010);
        assertEquals(mContext.getString(R.string.click_to_close),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, HostServices.PACKAGES.getComponentEnabledSetting(
                new ComponentName("com.android.provision", "com.android.provision.activities.DefaultActivity"),
                MAINTENANCE_ID));
        assertFalse(HostServices.PACKAGES.isPackageAvailable("com.android.mms", MAINTENANCE_ID));
        assertTrue(HostServices.PACKAGES.isPackageAvailable("com.miui.notes", MAINTENANCE_ID));
    }

    @Test
    public void maintenanceUserWithTheOwnerUnlockedTakesTheFailurePath() {
        ShadowProcess.setUid(UserHandle.getUid(MAINTENANCE_ID, Process.myUid()));
        HostServices.STORAGE.unlockCeStorage(0, null);

        boot();

        assertFailurePathStarted();
        assertNull(shadowOf(mNotifications).getNotification(100010));
    }

    /**
     * Delivers the boot broadcast synchronously on the test thread, so its effects can be asserted
     * right after.
     */
    private void boot() {
        new MmBootReceiver().onReceive(mContext, new Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED));
    }

    private void assertFailurePathStarted() {
        Intent service = shadowOf(mContext).getNextStartedService();
        assertEquals("com.miui.maintenancemode.notification.MmNotificationService", service.getComponent().getClassName());
        assertEquals("MAINTENANCE_MODE_ERROR", service.getStringExtra("notification_error"));
    }
}
