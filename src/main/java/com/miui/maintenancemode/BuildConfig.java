package com.miui.maintenancemode;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean(null);
    public static final int VERSION_CODE = 8;
    public static final String APPLICATION_ID = "com.miui.maintenancemode";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "3.0.6";
}
