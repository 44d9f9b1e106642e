/*
 * Runs as a started service that, on each start command, either removes a leftover maintenance
 * user or creates the maintenance mode, depending on the current user and on MaintenanceModeHandle
 * state.
 */
package com.miui.maintenancemode.service;

import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ID;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.UserHandle;
import android.util.Log;

import com.miui.maintenancemode.model.MaintenanceModeHandle;

public class MmService extends Service {

    private static final String TAG = "MmService";

    private MaintenanceModeHandle mMaintenanceModeHandle;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMaintenanceModeHandle = new MaintenanceModeHandle(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // As the owner with removal not yet complete, it removes the MAINTENANCE_MODE_ID user. In
        // any other user, or once removal is complete, it creates the maintenance mode instead.
        // Only the result is logged.
        if (UserHandle.myUserId() == UserHandle.USER_OWNER && !mMaintenanceModeHandle.removeUserCompleted()) {
            boolean isRemoved = mMaintenanceModeHandle.removeUser(MAINTENANCE_MODE_ID);
            Log.d(TAG, "Delete dirty maintenance mode space, isRemoved = " + isRemoved);
        } else {
            boolean isCreated = mMaintenanceModeHandle.createMaintenanceMode();
            Log.d(TAG, "Create maintenance mode user, isCreated = " + isCreated);
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
