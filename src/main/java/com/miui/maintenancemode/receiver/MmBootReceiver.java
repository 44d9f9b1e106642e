/*
 * Receives broadcasts with a non-null action. It does nothing on international builds, and it acts
 * only when MaintenanceModeHandle reports that a maintenance mode exists. Running as the owner, it
 * starts MmNotificationService in the system user if owner storage is already unlocked; otherwise
 * it switches to the MAINTENANCE_MODE_ID user. Running as that user, it registers persistent apps
 * through a reflective system call. It then either starts the service the same way or posts a
 * click-to-close notice and runs the handle's setup steps.
 */
package com.miui.maintenancemode.receiver;

import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ERROR;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_NOTIFICATION_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.NOTIFICATION_CHANNEL_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.NOTIFICATION_ERROR;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.NOTIFICATION_SERVICE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.PACKAGE_NAME;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.util.Log;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.model.MaintenanceModeHandle;
import com.miui.maintenancemode.notification.MmNotification;

import java.lang.reflect.Method;

import miui.os.Build;

public class MmBootReceiver extends BroadcastReceiver {

    private static final String TAG = "MmBootReceiver";

    private MaintenanceModeHandle mMaintenanceModeHandle;

    /**
     * Set on each onReceive and read by the helper methods below.
     */
    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        mContext = context;

        if (Build.IS_INTERNATIONAL_BUILD) {
            Log.d(TAG, "Not support international version!");
            return;
        }

        if (action == null) {
            return;
        }

        if (mContext == null) {
            return;
        }

        // A fresh handle is built for every broadcast and kept for the helpers that follow.
        mMaintenanceModeHandle = new MaintenanceModeHandle(mContext);
        if (mMaintenanceModeHandle.isMaintenanceModeExisted()) {
            switchMaintenanceModeAndNotificate();
        }
    }

    private void switchMaintenanceModeAndNotificate() {
        // When owner credential-encrypted storage is already unlocked, no switch is made and the
        // service is started on its open-failure path.
        if (UserHandle.myUserId() == UserHandle.USER_OWNER) {
            if (StorageManager.isCeStorageUnlocked(UserHandle.USER_OWNER)) {
                startNotificationService();
                return;
            }
            // The switch is attempted only while owner storage is still locked, and its result is
            // only logged.
            boolean isSwitched = mMaintenanceModeHandle.switchUser(MAINTENANCE_MODE_ID);
            Log.d(TAG, "Switch maintenance mode user isSwitched = " + isSwitched);
        }

        // This is a separate check, not an else. After the owner branch switches, this process
        // still runs as the owner, so this block is skipped there.
        if (UserHandle.myUserId() == MAINTENANCE_MODE_ID) {
            // Runs before the storage check, so it repeats on every qualifying broadcast in this
            // user.
            addPersistentAppsBySystemApp(1 << 18); // persitent flag

            if (StorageManager.isCeStorageUnlocked(UserHandle.USER_OWNER)) {
                startNotificationService();
            } else {
                // With owner storage still locked, the notice is posted with cancel false, and
                // then the handle's setup calls run in this order.
                new MmNotification(mContext).startNotification(
                        mContext.getResources().getString(R.string.click_to_close),
                        NOTIFICATION_CHANNEL_ID,
                        MAINTENANCE_MODE_NOTIFICATION_ID, false);
                mMaintenanceModeHandle.setFullScreenGesture();
                mMaintenanceModeHandle.setComponentEnabledSetting();
                mMaintenanceModeHandle.deletePackages();
                mMaintenanceModeHandle.installPackages();
                Log.d(TAG, "Switch maintenance mode user notification");
            }
        }
    }

    private void addPersistentAppsBySystemApp(int persistentMask) {
        try {
            // The call goes through reflection. A missing class or method, or a failing call, is
            // caught and only its stack trace is printed.
            Class<?> clazz = Class.forName("android.app.ActivityManagerNative");
            Method method = clazz.getDeclaredMethod("getDefault");
            Object iActivityManager = method.invoke(null);
            // If getDefault yields null, nothing is registered.
            if (iActivityManager == null) {
                return;
            }
            method = iActivityManager.getClass().getDeclaredMethod("addPersistentAppsBySystemApp", int.class);
            method.invoke(iActivityManager, persistentMask);
            Log.d(TAG, "addPersistentAppsBySystemApp by maintenance mode");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNotificationService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(PACKAGE_NAME, NOTIFICATION_SERVICE));
        // The error extra is always set, so the service takes its open-failure path. It starts in
        // the system user whichever user this receiver runs in.
        intent.putExtra(NOTIFICATION_ERROR, MAINTENANCE_MODE_ERROR);
        mContext.startServiceAsUser(intent, UserHandle.SYSTEM);
    }
}
