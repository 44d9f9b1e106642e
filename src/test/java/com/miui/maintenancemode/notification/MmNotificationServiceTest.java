/*
 * Runs MmNotificationService on its two paths while user 110 exists: a plain start intent, and one
 * carrying notification_error=MAINTENANCE_MODE_ERROR. Both paths end with user 110 removed and
 * notification 100012 showing reboot_maintenance_mode. The failure path first posts 100011, asking
 * to reopen. The work finishes asynchronously, so the tests poll with waitUntil.
 */
package com.miui.maintenancemode.notification;

import static com.miui.maintenancemode.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.UserManager;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.TestSupport;

import host.HostServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MmNotificationServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final UserManager mUserManager = mContext.getSystemService(UserManager.class);
    private final ShadowNotificationManager mNotifications =
            shadowOf(mContext.getSystemService(NotificationManager.class));

    @Before
    public void setUp() {
        HostServices.install();
        TestSupport.addMaintenanceUser(mUserManager);
    }

    /**
     * The 30 s timeout bounds the sleep and the waits, which add up to at most 19 s.
     */
    @Test(timeout = 30_000)
    public void closePathRemovesTheSpaceOnceTheOwnerIsUnlocked() throws Exception {
        start(new Intent());

        // After 4 s with user 0's credential-encrypted storage still locked, user 110 must still
        // exist; removal follows only once the owner is unlocked below.
        Thread.sleep(4_000);
        assertNotNull(mUserManager.getUserInfo(110));

        HostServices.STORAGE.unlockCeStorage(0, null);
        waitUntil(() -> mUserManager.getUserInfo(110) == null, 10_000);
        waitUntil(() -> text(100012).equals(mContext.getString(R.string.reboot_maintenance_mode)), 5_000);
    }

    @Test(timeout = 30_000)
    public void failurePathAsksToReopenThenRemovesTheSpace() throws Exception {
        start(new Intent().putExtra("notification_error", "MAINTENANCE_MODE_ERROR"));

        waitUntil(() -> mNotifications.getNotification(100011) != null, 10_000);
        assertEquals(mContext.getString(R.string.reopen_maintenance_mode), text(100011));
        waitUntil(() -> mUserManager.getUserInfo(110) == null, 5_000);
        waitUntil(() -> text(100012).equals(mContext.getString(R.string.reboot_maintenance_mode)), 5_000);
    }

    private void start(Intent intent) {
        // Calls create() and then startCommand with no flags and start id 1, as a first start
        // would be delivered.
        Robolectric.buildService(MmNotificationService.class, intent).create().startCommand(0, 1);
    }

    private String text(int id) {
        Notification notification = mNotifications.getNotification(id);
        // Returns an empty string when the notification is absent, so the equals checks inside the
        // waits keep polling instead of throwing.
        return notification == null ? "" : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
