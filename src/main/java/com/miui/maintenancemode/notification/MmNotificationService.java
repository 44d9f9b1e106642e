/*
 * Runs as a started service. On every start command it spawns a background thread that polls every
 * THREE_SECONDS until MaintenanceModeHandle.removeUserCompleted() is true, then posts the reboot
 * prompt on the delete channel. The NOTIFICATION_ERROR extra picks the path.
 * MAINTENANCE_MODE_ERROR posts a reopen notice after the first sleep and starts removal at once.
 * Any other value, or no intent, waits until the system user's credential-encrypted storage is
 * unlocked. Removal runs only for the owner user and only on a thread's first qualifying pass. Its
 * notice shares the delete id with the reboot prompt, which overwrites it.
 */
package com.miui.maintenancemode.notification;

import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ERROR;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_NOTIFICATION_DELETE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_NOTIFICATION_REOPEN;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.NOTIFICATION_CHANNEL_DELETE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.NOTIFICATION_CHANNEL_REOPEN;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.NOTIFICATION_ERROR;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.THREE_SECONDS;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.util.Log;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.model.MaintenanceModeHandle;

public class MmNotificationService extends Service {

    private static final String TAG = "MmNotificationService";

    private MmNotification mNotification;

    private MaintenanceModeHandle mMaintenanceModeHandle;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMaintenanceModeHandle = new MaintenanceModeHandle(this);
        mNotification = new MmNotification(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra yields null; equals on the constant handles that, so null and empty both
        // take the close path.
        String notificationError = "";
        if (intent != null) {
            notificationError = intent.getStringExtra(NOTIFICATION_ERROR);
        }
        if (MAINTENANCE_MODE_ERROR.equals(notificationError)) {
            processOpenFailure();
        } else {
            processCloseSuccessful();
        }
        // The base default lets the system restart the service with a null intent, which the check
        // above already covers.
        return super.onStartCommand(intent, flags, startId);
    }

    private void processOpenFailure() {
        // Polling blocks in sleep, so it runs off the main thread; each start command launches
        // another such thread.
        new Thread(() -> {
            boolean isFirst = true;
            while (true) {
                // The check runs before sleeping, so if removal is already finished the reboot
                // prompt appears at once and the thread exits.
                if (mMaintenanceModeHandle.removeUserCompleted()) {
                    mNotification.startNotification(
                            getResources().getString(R.string.reboot_maintenance_mode),
                            NOTIFICATION_CHANNEL_DELETE,
                            MAINTENANCE_MODE_NOTIFICATION_DELETE, true);
                    break;
                }
                try {
                    Thread.sleep(THREE_SECONDS);
                    // This block runs once, after the first sleep. The reopen notice uses its own
                    // channel and id, so it sits beside the delete notices, and removal is
                    // requested with isFirst true.
                    if (isFirst) {
                        Log.e(TAG, "[MAINTENANCE_MODE_ERROR] Switching maintenance mode failed because you unlocked system user!");
                        mNotification.startNotification(
                                getResources().getString(R.string.reopen_maintenance_mode),
                                NOTIFICATION_CHANNEL_REOPEN,
                                MAINTENANCE_MODE_NOTIFICATION_REOPEN, true);
                        removeMaintenanceMode(true);
                        isFirst = false;
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread sleep Interrupt!", e);
                    // Restores the interrupt status that catching the exception cleared.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    private void processCloseSuccessful() {
        new Thread(() -> {
            // isFirst turns false only after storage is seen unlocked, so removal is requested on
            // the first unlocked pass and not repeated.
            boolean isFirst = true;
            while (true) {
                if (mMaintenanceModeHandle.removeUserCompleted()) {
                    mNotification.startNotification(
                            getResources().getString(R.string.reboot_maintenance_mode),
                            NOTIFICATION_CHANNEL_DELETE,
                            MAINTENANCE_MODE_NOTIFICATION_DELETE, true);
                    break;
                }
                try {
                    Thread.sleep(THREE_SECONDS);
                    // While the system user's credential-encrypted storage stays locked, the loop
                    // just keeps polling.
                    if (StorageManager.isCeStorageUnlocked(UserHandle.USER_SYSTEM)) {
                        removeMaintenanceMode(isFirst);
                        isFirst = false;
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Thread sleep Interrupt!", e);
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
    }

    private void removeMaintenanceMode(boolean isFirst) {
        // Acts only in the owner user and only on the caller's first pass, so each polling thread
        // removes the user and posts the notice at most once.
        boolean isOwner = UserHandle.myUserId() == UserHandle.USER_OWNER;
        if (isOwner && isFirst) {
            mMaintenanceModeHandle.removeUser(MAINTENANCE_MODE_ID);
            Log.d(TAG, "Remove maintenance mode! iMaintenance mode partial = " + mMaintenanceModeHandle.isMaintenanceModePartial());
            // Posted with cancel false under the same id as the later reboot prompt, which
            // replaces it once removeUserCompleted() returns true.
            mNotification.startNotification(
                    getResources().getString(R.string.delete_maintenance_mode),
                    NOTIFICATION_CHANNEL_DELETE,
                    MAINTENANCE_MODE_NOTIFICATION_DELETE, false);
        }
    }
}
