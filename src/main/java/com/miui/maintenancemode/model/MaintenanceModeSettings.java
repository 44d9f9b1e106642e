/*
 * Writes the settings values that mark the maintenance user as set up or removed. These are the
 * stored user id in a global setting, the global device-provisioned flag, and per-user secure
 * completion flags. MaintenanceModeHandle calls an id method first, then the matching finished
 * method.
 */
package com.miui.maintenancemode.model;

import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_USER_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.USER_DELETE_COMPLETE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.USER_SETUP_COMPLETE;

import android.content.Context;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.util.Log;

class MaintenanceModeSettings {
    private final Context mAppContext;
    private static final String TAG = "MaintenanceModeSettings";

    MaintenanceModeSettings(Context context) {
        mAppContext = context;
    }

    /**
     * Global key maintenance_mode_user_id holds the given id until clearMaintenanceModeSettingsId
     * overwrites it.
     */
    void setMaintenanceModeSettingsId(int maintenanceModeId) {
        Settings.Global.putInt(mAppContext.getContentResolver(),
                MAINTENANCE_MODE_USER_ID, maintenanceModeId);
        Log.d(TAG, "Set maintenance mode user maintenanceModeId = " + maintenanceModeId);
    }

    /**
     * The argument is only logged; the stored value always becomes USER_NULL.
     */
    void clearMaintenanceModeSettingsId(int maintenanceModeId) {
        Settings.Global.putInt(mAppContext.getContentResolver(),
                MAINTENANCE_MODE_USER_ID, UserHandle.USER_NULL);
        Log.d(TAG, "Clear maintenance mode user maintenanceModeId = " + maintenanceModeId);
    }

    /**
     * Always targets MAINTENANCE_MODE_ID for user_setup_complete, whatever id
     * setMaintenanceModeSettingsId stored.
     */
    void openMaintenanceModeFinished() {
        Settings.Global.putInt(mAppContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putIntForUser(mAppContext.getContentResolver(),
                USER_SETUP_COMPLETE, 1, MAINTENANCE_MODE_ID);
    }

    /**
     * Sets device_provisioned to 1 as on opening, and user_delete_complete to 1 for the system
     * user.
     */
    void closeMaintenanceModeFinished() {
        Settings.Global.putInt(mAppContext.getContentResolver(),
                Settings.Global.DEVICE_PROVISIONED, 1);
        Settings.Secure.putIntForUser(mAppContext.getContentResolver(),
                USER_DELETE_COMPLETE, 1, UserHandle.USER_SYSTEM);
    }

    /**
     * Reads the force_fsg_nav_bar global flag that setFullScreenGesture writes as true.
     */
    boolean isEnabledFullScreenGesture() {
        return MiuiSettings.Global.getBoolean(mAppContext.getContentResolver(), "force_fsg_nav_bar");
    }

    void setFullScreenGesture() {
        MiuiSettings.Global.putBoolean(mAppContext.getContentResolver(), "force_fsg_nav_bar", true);
    }
}
