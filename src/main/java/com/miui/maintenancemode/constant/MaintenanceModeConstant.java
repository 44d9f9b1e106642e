/*
 * Holds the shared constants of the maintenance-mode app: system property keys, setting keys,
 * fully qualified component and class names, provider URIs, notification channels and ids, and
 * numeric flags passed to the package and user managers. The static initializer fills two package
 * lists and a URI matcher when the class is first loaded, so any reader sees them already
 * populated. MaintenanceModeHandle walks the two lists to remove and add packages for the
 * maintenance user. It identifies that user by MAINTENANCE_MODE_ID.
 */
package com.miui.maintenancemode.constant;

import android.content.UriMatcher;
import android.net.Uri;
import android.os.SystemProperties;

import java.util.ArrayList;
import java.util.List;

public final class MaintenanceModeConstant {

    /**
     * Built once at class load by joining two system properties with a dot, so values A and B give
     * A.B; a later change to either property is not reflected in this field.
     */
    public static final String ROM_VERSION = SystemProperties.get("ro.miui.ui.version.name") + "." +
            SystemProperties.get("ro.build.version.incremental");
    /**
     * Secure setting keys written per user by MaintenanceModeSettings: the first for the
     * maintenance user when the mode is opened, the second for the system user when it is closed.
     */
    public static final String USER_SETUP_COMPLETE = "user_setup_complete";
    public static final String USER_DELETE_COMPLETE = "user_delete_complete";

    public static final String PACKAGE_MAINTENANCE_MODE = "com.miui.maintenancemode";
    public static final String PACKAGE_NAME = "com.miui.maintenancemode";

    public static final String PROVIDER_URI = "content://com.miui.maintenancemode.model.MaintenanceModeProvider";
    public static final String PROVIDER_AUTH = "com.miui.maintenancemode.model.MaintenanceModeProvider";
    /**
     * PROVIDER_URI is the content scheme plus PROVIDER_AUTH, so this URI is that authority with
     * the path camera, the one path the matcher below recognises.
     */
    public static final Uri CAMERA_PREF_URI = Uri.parse(PROVIDER_URI + "/camera");
    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    public static final int CAMERA_PREF_ID = 0;

    public static final String PLATFORM_PROP = "ro.hardware";

    public static final String SETTINGS_PACKAGE = "com.android.settings";
    /**
     * Each name is built by appending to SETTINGS_PACKAGE; for example
     * SETTINGS_BACKUP_PRIVACYSETTINGS becomes com.android.settings.backup.PrivacySettings.
     */
    public static final String SETTINGS_PACKAGE_SUB = SETTINGS_PACKAGE + ".SubSettings";
    public static final String SETTINGS_PRIVACYSETTINGS = SETTINGS_PACKAGE + ".PrivacySettings";
    public static final String SETTINGS_BACKUP_PRIVACYSETTINGS = SETTINGS_PACKAGE + ".backup" + ".PrivacySettings";
    public static final String SETTINGS_SECURITY_UNLOCK = SETTINGS_PACKAGE + ".MiuiSecurityChooseUnlock";

    public static final String COMPONENT_PROVISION = "com.android.provision";
    /**
     * Package and class of the component that MaintenanceModeHandle.setComponentEnabledSetting
     * disables for the maintenance user.
     */
    public static final String COMPONENT_PROVISION_ACTIVITY = COMPONENT_PROVISION + ".activities.DefaultActivity";
    /**
     * Concatenates to :settings:show_fragment.
     */
    public static final String SETTINGS_SHOW_FRAGMENT = ":settings:" + "show_fragment";

    /**
     * Fully qualified class names made of the app package followed by the relative class path.
     */
    public static final String MM_SERVICE = PACKAGE_NAME + ".service.MmService";
    public static final String NOTIFICATION_SERVICE = PACKAGE_NAME + ".notification.MmNotificationService";
    public static final String NOTIFICATION_ERROR = "notification_error";
    public static final String MAINTENANCE_MODE_ERROR = "MAINTENANCE_MODE_ERROR";
    public static final String MAINTENANCE_MODE_PROP = "sys.maintenance_mode";
    public static final String MAINTENANCE_MODE_USER_ID = "maintenance_mode_user_id";
    public static final String USER_ID_TO_SET_LOCK = "user_id_to_set_password";

    /**
     * Filled in the static block. MaintenanceModeHandle.deletePackages disables and deletes each
     * entry of the first list for the maintenance user. installPackages installs each entry of the
     * second list that is not yet available there. Both are ArrayLists, so insertion order is the
     * processing order.
     */
    public static final List<String> APPS_TO_REMOVE_LIST = new ArrayList<>();
    public static final List<String> APPS_TO_INSTALL_LIST = new ArrayList<>();

    /**
     * Fixed user id by which MaintenanceModeHandle and MaintenanceModeSettings recognise and
     * target the maintenance user.
     */
    public static final int MAINTENANCE_MODE_ID = 110;
    /**
     * ORed with 0x3 into the flags that MaintenanceModeHandle passes to UserManager.createUser.
     */
    public static final int FLAG_MAINTENANCE_MODE = 0x08000000;
    /**
     * INSTALL_FULL_APP is ORed with a second flag in installExistingPackageAsUser, and
     * INSTALL_REASON_USER is passed there as the install reason.
     */
    public static final int INSTALL_FULL_APP = 0x00004000;
    public static final int INSTALL_REASON_USER = 4;
    public static final int FLAG_MIUI_SPLIT_ACTIVITY = 1 << 2;
    /**
     * Passed as the version code to deletePackageAsUser; the value is -1.
     */
    public static final int VERSION_CODE_HIGHEST = -1;
    /**
     * Derived time values in units of ONE_SECOND's 1000: ONE_MINUTE is 60 × 1000 = 60000 and
     * TEN_MINUTE is 10 × 60000 = 600000.
     */
    public static final int ONE_SECOND = 1000;
    public static final int THREE_SECONDS = 3000;
    public static final int ONE_MINUTE = 60 * 1000;
    public static final int TEN_MINUTE = 10 * ONE_MINUTE;
    public static final int REQUEST_CODE_SET_PASSWORD = 0;
    public static final int REQUEST_CODE_CONFIRM_PASSWORD = 4;
    public static final float LIMIT_FONT_SCALE = 1f;

    public static final String NOTIFICATION_CHANNEL_ID = "com_miui_maintenancemode_channel_id";
    public static final String NOTIFICATION_CHANNEL_REOPEN = "com_miui_maintenancemode_channel_error1";
    public static final String NOTIFICATION_CHANNEL_DELETE = "com_miui_maintenancemode_channel_error2";
    public static final int MAINTENANCE_MODE_NOTIFICATION_ID = 100010;
    public static final int MAINTENANCE_MODE_NOTIFICATION_REOPEN = 100011;
    public static final int MAINTENANCE_MODE_NOTIFICATION_DELETE = 100012;

    /**
     * Private so the class is never instantiated; it only holds static values.
     */
    private MaintenanceModeConstant() {
    }

    static {
        // Runs once at class load, after the field initializers above, so the lists and the
        // matcher already exist when entries are added: first the removal list, then the install
        // list, then the camera URI.
        APPS_TO_REMOVE_LIST.add("com.miui.face");
        APPS_TO_REMOVE_LIST.add("com.android.mms");
        APPS_TO_REMOVE_LIST.add("com.miui.virtualsim");
        APPS_TO_REMOVE_LIST.add("com.miui.whetstone");
        APPS_TO_REMOVE_LIST.add("com.miui.mipub");
        APPS_TO_REMOVE_LIST.add("com.miui.stepsprovider");
        APPS_TO_REMOVE_LIST.add("com.xiaomi.joyose");
        APPS_TO_REMOVE_LIST.add("com.xiaomi.mipicks");
        APPS_TO_REMOVE_LIST.add("com.miui.tsmclient");
        APPS_TO_REMOVE_LIST.add("com.miui.screenrecorder");
        APPS_TO_REMOVE_LIST.add("com.xiangkan.android");
        APPS_TO_REMOVE_LIST.add("com.qualcomm.qti.poweroffalarm");
        APPS_TO_REMOVE_LIST.add("com.miui.greenguard");
        APPS_TO_REMOVE_LIST.add("com.jeejen.home");
        APPS_TO_REMOVE_LIST.add("com.jeejen.contact");
        APPS_TO_REMOVE_LIST.add("com.jeejen.jjbox");
        APPS_TO_REMOVE_LIST.add("com.jeejen.helper");
        APPS_TO_REMOVE_LIST.add("com.jeejen.family.miui");
        APPS_TO_REMOVE_LIST.add("com.jeejen.family.miui.mms");
        APPS_TO_REMOVE_LIST.add("com.jeejen.store");
        APPS_TO_REMOVE_LIST.add("com.jeejen.knowledge");
        APPS_TO_REMOVE_LIST.add("com.xiaomi.account");
        APPS_TO_REMOVE_LIST.add("com.xiaomi.finddevice");
        APPS_TO_REMOVE_LIST.add("com.android.updater");
        APPS_TO_REMOVE_LIST.add("com.xiaomi.midrop");
        APPS_TO_REMOVE_LIST.add("com.miui.huanji");
        APPS_TO_REMOVE_LIST.add("com.miui.cloudbackup");
        APPS_TO_REMOVE_LIST.add("com.miui.cloudservice");
        APPS_TO_REMOVE_LIST.add("com.miui.cloudservice.sysbase");
        APPS_TO_REMOVE_LIST.add("com.miui.micloud.sdk");
        APPS_TO_REMOVE_LIST.add("com.miui.micloudsync");

        APPS_TO_INSTALL_LIST.add("com.android.thememanager");
        APPS_TO_INSTALL_LIST.add("com.iflytek.speechcloud");
        APPS_TO_INSTALL_LIST.add("com.baidu.duersdk.opensdk");
        APPS_TO_INSTALL_LIST.add("com.miui.powerkeeper");
        APPS_TO_INSTALL_LIST.add("com.google.android.marvin.talkback");
        APPS_TO_INSTALL_LIST.add("com.xiaomi.scanner");
        APPS_TO_INSTALL_LIST.add("com.miui.sensor.avoid");
        APPS_TO_INSTALL_LIST.add("com.xiaomi.simactivate.service");
        APPS_TO_INSTALL_LIST.add("com.mfashiongallery.emag");
        APPS_TO_INSTALL_LIST.add("com.xiaomi.gamecenter");
        APPS_TO_INSTALL_LIST.add("com.miui.notes");
        APPS_TO_INSTALL_LIST.add("com.miui.scanner");
        APPS_TO_INSTALL_LIST.add("com.android.email");
        APPS_TO_INSTALL_LIST.add("com.miui.compass");
        APPS_TO_INSTALL_LIST.add("com.miui.calculator");
        APPS_TO_INSTALL_LIST.add("com.miui.weather2");
        APPS_TO_INSTALL_LIST.add("com.xiaomi.pass");
        APPS_TO_INSTALL_LIST.add("com.miui.cleanmaster");
        APPS_TO_INSTALL_LIST.add("com.xiaomi.mibrain.speech");
        APPS_TO_INSTALL_LIST.add("com.miui.player");
        APPS_TO_INSTALL_LIST.add("com.xiaomi.lens");
        APPS_TO_INSTALL_LIST.add("com.mi.health");
        APPS_TO_INSTALL_LIST.add("com.android.documentsui");
        APPS_TO_INSTALL_LIST.add("com.miui.fm");

        // After this, URI_MATCHER.match(CAMERA_PREF_URI) returns CAMERA_PREF_ID (0), and any other
        // URI returns NO_MATCH (-1).
        URI_MATCHER.addURI(PROVIDER_AUTH, "camera", CAMERA_PREF_ID);
    }
}
