/*
 * Drives the life cycle of a dedicated maintenance user through UserManager, ActivityManager and
 * the package manager binder. It keeps a MaintenanceModeSettings helper in step so that settings
 * record which user is active. Creation makes the user, adjusts its restrictions, writes the
 * settings and then asks for a reboot. Switching to or away from the user writes or clears the
 * same settings, and leaving it also deletes the files under FileUtils.MAINTENANCE_MODE_PATH. The
 * package methods act only when the calling process runs as MAINTENANCE_MODE_ID.
 */
package com.miui.maintenancemode.model;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.APPS_TO_INSTALL_LIST;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.APPS_TO_REMOVE_LIST;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.COMPONENT_PROVISION;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.COMPONENT_PROVISION_ACTIVITY;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.FLAG_MAINTENANCE_MODE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.INSTALL_FULL_APP;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.INSTALL_REASON_USER;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_ID;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.PACKAGE_MAINTENANCE_MODE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.VERSION_CODE_HIGHEST;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.IPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.UserInfo;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.MiuiSettings;
import android.util.Log;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.utils.FileUtils;

import java.io.File;
import java.util.List;

public class MaintenanceModeHandle {
    private static final String TAG = "MaintenanceModeHandle";
    private final Context mContext;
    private final ActivityManager mAm;
    private final IPackageManager mIPackageManager;
    private final UserManager mUserManager;
    private final MaintenanceModeSettings mMaintenanceModeSettings;
    /**
     * Starts as USER_NULL. createMaintenanceMode sets it to the new user's id, or resets it to
     * USER_NULL when creation fails.
     */
    private int mMaintenanceModeId = UserHandle.USER_NULL;

    public MaintenanceModeHandle(Context context) {
        mContext = context;
        mAm = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        mIPackageManager = IPackageManager.Stub.asInterface(ServiceManager
                .getService("package"));
        mUserManager = (UserManager) mContext.getSystemService(Context.USER_SERVICE);
        mMaintenanceModeSettings = new MaintenanceModeSettings(mContext);
    }

    /**
     * Logs the device's maximum user count for diagnosis, but the result comes only from
     * UserManager.canAddMoreUsers.
     */
    public boolean canAddMoreUsers() {
        Log.d(TAG, "Create maintenance mode maxUser = " + UserManager.getMaxSupportedUsers());
        boolean canAddMoreUsers = mUserManager.canAddMoreUsers();
        Log.d(TAG, "Create maintenance mode canAddMoreUsers = " + canAddMoreUsers);
        return canAddMoreUsers;
    }

    /**
     * Creates the user with FLAG_MAINTENANCE_MODE ORed with 0x3 and returns false when createUser
     * yields no user. On success the restrictions and settings are written before the reboot
     * request, because PowerManager.reboot is not expected to return once the reboot starts. True
     * is returned only if that call does return.
     */
    public boolean createMaintenanceMode() {
        UserInfo userInfo = mUserManager.createUser(mContext.getResources().getString(R.string.maintenance_mode),
                FLAG_MAINTENANCE_MODE | 0x3);
        UserHandle userHandle = (userInfo == null) ? null : userInfo.getUserHandle();
        if (userHandle != null) {
            mMaintenanceModeId = userHandle.getIdentifier();
            setUserRestriction(userHandle);
            setMaintenanceModeSettings(mMaintenanceModeId);
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            pm.reboot(mContext.getString(R.string.maintenance_mode_reboot));
            return true;
        } else {
            mMaintenanceModeId = UserHandle.USER_NULL;
            return false;
        }
    }

    /**
     * Settings change only after ActivityManager reports a successful switch; a failed switch
     * leaves them and the files untouched. For example, a successful switchUser(110) records 110
     * and marks setup complete. A successful switchUser(0) stores USER_NULL, marks deletion
     * complete for the system user and deletes the maintenance-mode files.
     */
    public boolean switchUser(int userId) {
        boolean isUserSwitched = mAm.switchUser(userId);
        Log.d(TAG, "Switch user isUserSwitched = " + isUserSwitched + ", userId = " + userId);
        if (isUserSwitched) {
            if (userId == MAINTENANCE_MODE_ID) {
                setMaintenanceModeSettings(userId);
            } else {
                clearMaintenanceModeSettings(userId);
                FileUtils.deleteAllFiles(new File(FileUtils.MAINTENANCE_MODE_PATH));
            }
        }
        return isUserSwitched;
    }

    /**
     * The settings are cleared whether or not removeUser succeeded, so the stored id becomes
     * USER_NULL even when the user still exists.
     */
    public boolean removeUser(int userId) {
        boolean isDeleted = mUserManager.removeUser(userId);
        Log.d(TAG, "Maintenance mode user isRemoved = " + isDeleted + ", userId = " + userId);
        clearMaintenanceModeSettings(userId);
        return isDeleted;
    }

    /**
     * True when UserManager returns no UserInfo for MAINTENANCE_MODE_ID.
     */
    public boolean removeUserCompleted() {
        boolean isRemoved = mUserManager.getUserInfo(MAINTENANCE_MODE_ID) == null;
        Log.d(TAG, "Maintenance mode user obj is null = " + isRemoved);
        return isRemoved;
    }

    /**
     * A missing user counts as not partial, so this returns false both for a complete user and for
     * no user at all.
     */
    public boolean isMaintenanceModePartial() {
        UserInfo userInfo = mUserManager.getUserInfo(MAINTENANCE_MODE_ID);
        boolean isPartial = userInfo != null && userInfo.partial;
        Log.d(TAG, "Maintenance mode user info isPartial = " + isPartial);
        return isPartial;
    }

    /**
     * Stores the id first, then marks the device provisioned and setup complete for the
     * maintenance user.
     */
    public void setMaintenanceModeSettings(int userId) {
        mMaintenanceModeSettings.setMaintenanceModeSettingsId(userId);
        mMaintenanceModeSettings.openMaintenanceModeFinished();
    }

    /**
     * Stores USER_NULL whatever userId is, then marks deletion complete for the system user.
     */
    public void clearMaintenanceModeSettings(int userId) {
        mMaintenanceModeSettings.clearMaintenanceModeSettingsId(userId);
        mMaintenanceModeSettings.closeMaintenanceModeFinished();
    }

    /**
     * Scans the whole user list instead of looking the id up directly; null entries are skipped
     * and the first match returns true.
     */
    public boolean isMaintenanceModeExisted() {
        List<UserInfo> userInfos = mUserManager.getUsers();
        for (UserInfo userInfo : userInfos) {
            if (userInfo != null && userInfo.id == MAINTENANCE_MODE_ID) {
                Log.d(TAG, "Maintenance mode exist");
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the platform privacy setting about this app's package; the answer is only logged and
     * returned.
     */
    public boolean isPrivacyEnable() {
        boolean isPrivacyEnable = MiuiSettings.Privacy.isEnabled(mContext, PACKAGE_MAINTENANCE_MODE);
        Log.d(TAG, "isPrivacyEnable = " + isPrivacyEnable);
        return isPrivacyEnable;
    }

    /**
     * The flag is written as true only when it already reads true; a false value is left
     * unchanged.
     */
    public void setFullScreenGesture() {
        if (mMaintenanceModeSettings.isEnabledFullScreenGesture()) {
            Log.d(TAG, "set fullScreen gesture enable");
            mMaintenanceModeSettings.setFullScreenGesture();
        }
    }

    /**
     * Returns at once unless the current process runs as MAINTENANCE_MODE_ID, so calls from any
     * other user do nothing. Otherwise it disables the provisioning DefaultActivity for that user
     * without killing its app, and a binder failure is only logged.
     */
    public void setComponentEnabledSetting() {
        if (UserHandle.myUserId() != MAINTENANCE_MODE_ID) {
            return;
        }
        ComponentName componentName = new ComponentName(COMPONENT_PROVISION, COMPONENT_PROVISION_ACTIVITY);
        try {
            mIPackageManager.setComponentEnabledSetting(componentName,
                    COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP,
                    MAINTENANCE_MODE_ID, PACKAGE_MAINTENANCE_MODE);
        } catch (RemoteException e) {
            Log.e(TAG, "Can't disable provision component", e);
        }
    }

    /**
     * Acts only inside the maintenance user. Each listed package available to that user is first
     * disabled, then deleted for that user with DELETE_SYSTEM_APP and version code -1; unavailable
     * ones are skipped. Each package has its own try block, so a failure is logged and the loop
     * continues. The specific catches must come before the general Exception catch.
     */
    public void deletePackages() {
        if (UserHandle.myUserId() != MAINTENANCE_MODE_ID) {
            return;
        }
        for (String packageName : APPS_TO_REMOVE_LIST) {
            try {
                if (mIPackageManager.isPackageAvailable(packageName, MAINTENANCE_MODE_ID)) {
                    mIPackageManager.setApplicationEnabledSetting(packageName,
                            COMPONENT_ENABLED_STATE_DISABLED, 0, MAINTENANCE_MODE_ID, null);
                    mIPackageManager.deletePackageAsUser(packageName, VERSION_CODE_HIGHEST, null,
                            MAINTENANCE_MODE_ID, PackageManager.DELETE_SYSTEM_APP);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to delete package: " + packageName, e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown package: " + packageName, e);
            } catch (SecurityException e) {
                Log.e(TAG, "Cannot disable miui core package: " + packageName, e);
            } catch (Exception e) {
                Log.e(TAG, "Delete packages some error: ", e);
            }
        }
    }

    /**
     * Acts only inside the maintenance user. Each listed package not yet available to that user is
     * installed for it from the package already present on the device, and packages already
     * available are skipped. A failure is logged per package without stopping the loop.
     */
    public void installPackages() {
        if (UserHandle.myUserId() != MAINTENANCE_MODE_ID) {
            return;
        }
        for (String packageName : APPS_TO_INSTALL_LIST) {
            try {
                if (!mIPackageManager.isPackageAvailable(packageName, MAINTENANCE_MODE_ID)) {
                    // Install flags are INSTALL_FULL_APP ORed with 0x00400000, with
                    // INSTALL_REASON_USER as the reason and no receiver.
                    mIPackageManager.installExistingPackageAsUser(packageName, MAINTENANCE_MODE_ID,
                            INSTALL_FULL_APP | 0x00400000,
                            INSTALL_REASON_USER, null);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to install package: " + packageName, e);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Unknown package: " + packageName, e);
            } catch (SecurityException e) {
                Log.e(TAG, "Cannot install package: " + packageName, e);
            } catch (Exception e) {
                Log.e(TAG, "Install packages some error: ", e);
            }
        }
    }

    /**
     * On the new user this lifts the unknown-sources, USB file transfer and debugging restrictions
     * by setting them false, and forbids SMS by setting that one true.
     */
    private void setUserRestriction(UserHandle userHandle) {
        mUserManager.setUserRestriction(UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES, false, userHandle);
        mUserManager.setUserRestriction(UserManager.DISALLOW_USB_FILE_TRANSFER, false, userHandle);
        mUserManager.setUserRestriction(UserManager.DISALLOW_DEBUGGING_FEATURES, false, userHandle);
        mUserManager.setUserRestriction(UserManager.DISALLOW_SMS, true, userHandle);
    }
}
