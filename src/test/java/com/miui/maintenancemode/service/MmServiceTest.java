/*
 * Starts MmService as the owner with the user limit raised to 4 and checks its two outcomes.
 * Without user 110, it creates that user with SMS disallowed, marks the device and user 110 as set
 * up, records 110 in maintenance_mode_user_id and reboots with the maintenance_mode_reboot reason.
 * With a leftover user 110, it only removes that user and never reboots.
 */
package com.miui.maintenancemode.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.TestSupport;

import host.HostServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MmServiceTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final UserManager mUserManager = mContext.getSystemService(UserManager.class);

    @Before
    public void setUp() {
        HostServices.install();
        // A limit of 4 leaves room for user 110 to be created.
        shadowOf(mUserManager).setMaxSupportedUsers(4);
    }

    @Test
    public void createsTheMaintenanceSpaceAndReboots() {
        start();

        assertNotNull(mUserManager.getUserInfo(110));
        assertTrue(mUserManager.hasUserRestriction(UserManager.DISALLOW_SMS, UserHandle.of(110)));
        ContentResolver resolver = mContext.getContentResolver();
        assertEquals(110, Settings.Global.getInt(resolver, "maintenance_mode_user_id", 0));
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DEVICE_PROVISIONED, 0));
        // user_setup_complete is read for user 110, not for the calling user.
        assertEquals(1, Settings.Secure.getIntForUser(resolver, "user_setup_complete", 0, 110));
        assertEquals(mContext.getString(R.string.maintenance_mode_reboot),
                shadowOf(mContext.getSystemService(PowerManager.class)).getRebootReasons().get(0));
    }

    @Test
    public void ownerWithALeftoverSpaceOnlyRemovesIt() {
        TestSupport.addMaintenanceUser(mUserManager);

        start();

        assertNull(mUserManager.getUserInfo(110));
        // Zero reboots shows that removal takes the place of creation rather than coming before
        // it.
        assertEquals(0, shadowOf(mContext.getSystemService(PowerManager.class)).getTimesRebooted());
    }

    private void start() {
        // Uses an explicit component, as a startService call for this class would carry.
        Intent intent = new Intent().setClassName(mContext, MmService.class.getName());
        Robolectric.buildService(MmService.class, intent).create().startCommand(0, 1);
    }
}
