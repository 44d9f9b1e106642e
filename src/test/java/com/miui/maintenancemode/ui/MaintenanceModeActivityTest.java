/*
 * Drives MaintenanceModeActivity under Robolectric as three kinds of process: the owner (default
 * uid), user 110 through ShadowProcess.setUid, and user 10. The owner flow is followed step by
 * step: the backup and disclaimer links, the checkbox that enables the open button, and the
 * user-limit and credential checks behind that button. It ends with the confirm dialog, then a
 * progress dialog while MmService creates user 110. Helpers that click links and dialog buttons
 * idle the main looper afterwards, so posted work runs before assertions. The folder rule removes
 * any recovery or maintenance folders a test created.
 */
package com.miui.maintenancemode.ui;

import static com.miui.maintenancemode.TestSupport.MAINTENANCE_DIR;
import static com.miui.maintenancemode.TestSupport.RECOVERY_DIR;
import static com.miui.maintenancemode.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Process;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.widget.LockscreenCredential;
import com.miui.maintenancemode.R;
import com.miui.maintenancemode.TestSupport;

import host.HostServices;

import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ProgressDialog;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUserManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceModeActivityTest {
    private static final int MAINTENANCE_ID = 110;
    /**
     * The recovery parameters file; the credential test expects secure_password=1 among its lines.
     */
    private static final File PARAMS = new File(RECOVERY_DIR, "last_extension_parameters");

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final UserManager mUserManager = mContext.getSystemService(UserManager.class);
    private final ShadowUserManager mUsers = shadowOf(mUserManager);

    @Rule
    public final ExternalResource mDeviceFolders = TestSupport.deviceFolders();

    @Before
    public void setUp() {
        HostServices.install();
    }

    @Test
    public void ownerScreenShowsLinksClearsThePropertyAndRemovesALeftoverSpace() {
        // The property is set to true and a leftover user 110 is added before creation, so the
        // test can show that opening the owner screen resets the property to false and removes the
        // user.
        SystemProperties.set("sys.maintenance_mode", "true");
        addMaintenanceUser();
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);

        assertLink(activity.findViewById(R.id.backup), activity.getString(R.string.open_maintenance_mode_msg_sub));
        assertLink(activity.findViewById(R.id.disclaimer), activity.getString(R.string.check_protocol_msg_sub));
        assertFalse(checkbox(activity).isChecked());
        assertFalse(button(activity).isEnabled());
        assertEquals("false", SystemProperties.get("sys.maintenance_mode"));
        assertNull(mUserManager.getUserInfo(MAINTENANCE_ID));
    }

    @Test
    public void disclaimerDialogAndCheckboxEnableOrDisableTheButton() {
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);

        // The disclaimer link opens a dialog titled with the link word. Its positive button checks
        // the box and enables the open button, and the negative one undoes both. Two taps on the
        // box then toggle the button on and off.
        clickLink(activity.findViewById(R.id.disclaimer));
        assertEquals(activity.getString(R.string.check_protocol_msg_sub), latestDialog().getTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(checkbox(activity).isChecked());
        assertTrue(button(activity).isEnabled());

        clickLink(activity.findViewById(R.id.disclaimer));
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(checkbox(activity).isChecked());
        assertFalse(button(activity).isEnabled());

        tap(checkbox(activity));
        assertTrue(button(activity).isEnabled());
        tap(checkbox(activity));
        assertFalse(button(activity).isEnabled());
    }

    @Test
    public void checkboxIsForcedOffWhileTheLastSpaceIsStillBeingRemoved() {
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);
        // The user is added after setup, so the leftover removal done at screen creation misses
        // it, and is marked partial; a tap then leaves the box off and shows
        // open_maintenance_mode_tips.
        addMaintenanceUser();
        mUserManager.getUserInfo(MAINTENANCE_ID).partial = true;

        tap(checkbox(activity));

        assertFalse(checkbox(activity).isChecked());
        assertFalse(button(activity).isEnabled());
        assertEquals(activity.getString(R.string.open_maintenance_mode_tips), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backupLinkStartsBackupSettingsAndItsResultRerunsTheChecks() {
        // The limit is raised to 4, as in every test that gets past the user-limit check.
        mUsers.setMaxSupportedUsers(4);
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);

        clickLink(activity.findViewById(R.id.backup));
        // The backup link starts Settings' SubSettings, showing the PrivacySettings fragment, for
        // a result with request code 4, the same code the password chooser uses.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.settings.SubSettings", started.intent.getComponent().getClassName());
        assertEquals("com.android.settings.backup.PrivacySettings",
                started.intent.getStringExtra(":settings:show_fragment"));
        assertEquals(4, started.requestCode);

        // Delivering RESULT_OK reruns the open checks; with no credential set, they end in the
        // set-password dialog.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(activity.getString(R.string.set_password_main_user), latestDialog().getTitle());
    }

    @Test
    public void openAtTheUserLimitSaysSo() {
        // Without raising the user limit, clicking open reports the limit on the button text and
        // in a toast.
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);
        tap(checkbox(activity));

        button(activity).performClick();

        assertEquals(activity.getString(R.string.reached_max_user), button(activity).getText().toString());
        assertEquals(activity.getString(R.string.create_fail_because_max_user), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openWithoutCredentialAsksForAPasswordForTheOwner() {
        mUsers.setMaxSupportedUsers(4);
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);
        tap(checkbox(activity));

        // With no lock credential for user 0, open asks for a password; confirming starts
        // MiuiSecurityChooseUnlock for a result, with user_id_to_set_password 0 and request code
        // 4.
        button(activity).performClick();
        assertEquals(activity.getString(R.string.set_password_main_user), latestDialog().getTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.settings.MiuiSecurityChooseUnlock", started.intent.getComponent().getClassName());
        assertEquals(0, started.intent.getIntExtra("user_id_to_set_password", -1));
        assertEquals(4, started.requestCode);
    }

    @Test
    public void openWithCredentialSetsTheSecureFlagAndStartsMmService() throws Exception {
        mUsers.setMaxSupportedUsers(4);
        // A PIN for user 0 satisfies the credential check, and the recovery folder must exist for
        // the parameters file to be written; mkdirs returning true also shows it was absent, so
        // the rule deletes it afterwards.
        setOwnerPin();
        assertTrue(RECOVERY_DIR.mkdirs());
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);
        tap(checkbox(activity));

        // The click writes secure_password=1 before the confirm dialog appears; confirming shows a
        // ProgressDialog, starts MmService and leaves the button enabled.
        button(activity).performClick();
        assertTrue(Files.readAllLines(PARAMS.toPath()).contains("secure_password=1"));
        assertEquals(activity.getString(R.string.open_maintenance_mode), latestDialog().getTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.miui.maintenancemode.service.MmService", service.getComponent().getClassName());
        assertTrue(button(activity).isEnabled());
    }

    /**
     * The 120 s timeout covers waits of up to 85 s. While user 110 is partial, the open waits with
     * the button disabled; removing that user lets creation run, which hides the progress and
     * records 110. The test then waits up to 70 s for user 110 to be removed again and for the
     * progress to return with create_fail.
     */
    @Test(timeout = 120_000)
    public void openWhileThePartialSpaceIsRemovedCreatesItThenTimesOut() throws Exception {
        Activity activity = openWhileTheSpaceIsPartial();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(button(activity).isEnabled());

        mUserManager.removeUser(MAINTENANCE_ID);
        waitUntil(() -> !progress.isShowing(), 10_000);
        assertNotNull(mUserManager.getUserInfo(MAINTENANCE_ID));
        assertEquals(MAINTENANCE_ID, Settings.Global.getInt(mContext.getContentResolver(),
                "maintenance_mode_user_id", -1));

        waitUntil(() -> mUserManager.getUserInfo(MAINTENANCE_ID) == null, 70_000);
        waitUntil(progress::isShowing, 5_000);
        assertEquals(activity.getString(R.string.create_fail), shadowOf(progress).getMessage());
    }

    @Test
    public void openWhileThePartialSpaceIsRemovedShowsTheFailureWhenCreationFails() throws Exception {
        Activity activity = openWhileTheSpaceIsPartial();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();

        // A limit of 1 makes the creation that follows the removal fail, so create_fail appears;
        // three seconds of main-looper time later the progress is gone.
        mUsers.setMaxSupportedUsers(1);
        mUserManager.removeUser(MAINTENANCE_ID);
        waitUntil(() -> activity.getString(R.string.create_fail).equals(shadowOf(progress).getMessage()), 10_000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(progress.isShowing());
    }

    @Test
    public void maintenanceUserScreenClosesTheSpace() throws Exception {
        // Runs as user 110 with user 110 present, the property true and two files in the
        // maintenance folder. After the click, the setting is -10000 and user_delete_complete is 1
        // for user 0. aftersales.csv is deleted while customerpowerchecker.db stays, the property
        // is false, and MmNotificationService is started.
        addMaintenanceUser();
        ShadowProcess.setUid(UserHandle.getUid(MAINTENANCE_ID, Process.myUid()));
        assertTrue(MAINTENANCE_DIR.mkdirs());
        Files.writeString(new File(MAINTENANCE_DIR, "customerpowerchecker.db").toPath(), "kept");
        Files.writeString(new File(MAINTENANCE_DIR, "aftersales.csv").toPath(), "gone");
        SystemProperties.set("sys.maintenance_mode", "true");
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);

        // User 110 sees the close title and button, no checkbox, and an active click_to_close
        // notification.
        assertEquals(activity.getString(R.string.maintenance_mode_close_title),
                ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(R.string.close_maintenance_mode), button(activity).getText().toString());
        assertEquals(View.INVISIBLE, checkbox(activity).getVisibility());
        Notification notification = mContext.getSystemService(NotificationManager.class)
                .getActiveNotifications()[0].getNotification();
        assertEquals(activity.getString(R.string.click_to_close),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        button(activity).performClick();

        assertEquals(-10000, Settings.Global.getInt(mContext.getContentResolver(), "maintenance_mode_user_id", 0));
        assertEquals(1, Settings.Secure.getIntForUser(mContext.getContentResolver(), "user_delete_complete", 0, 0));
        assertTrue(new File(MAINTENANCE_DIR, "customerpowerchecker.db").exists());
        assertFalse(new File(MAINTENANCE_DIR, "aftersales.csv").exists());
        assertEquals("false", SystemProperties.get("sys.maintenance_mode"));
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.miui.maintenancemode.notification.MmNotificationService",
                service.getComponent().getClassName());
    }

    @Test
    public void anotherUserIsForbidden() {
        // A uid of user 10, neither the owner nor user 110, gets forbid_create as both message and
        // toast, with the button and background invisible and the title gone.
        ShadowProcess.setUid(UserHandle.getUid(10, Process.myUid()));
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);

        assertEquals(activity.getString(R.string.forbid_create),
                ((TextView) activity.findViewById(R.id.title_msg)).getText().toString());
        assertEquals(activity.getString(R.string.forbid_create), ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, button(activity).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mainBackground).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void turningTheScreenBindsTheLandscapeLayoutAgain() {
        ActivityController<MaintenanceModeActivity> controller =
                Robolectric.buildActivity(MaintenanceModeActivity.class).setup();

        // Switching the qualifiers to landscape and then passing the new configuration makes the
        // activity bind its layout again. The first child of the content view must then be
        // horizontal, with the link and the click listener set up anew.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(mContext.getResources().getConfiguration()));
        Activity activity = controller.get();

        View content = activity.findViewById(android.R.id.content);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) ((android.view.ViewGroup) content).getChildAt(0)).getOrientation());
        assertLink(activity.findViewById(R.id.disclaimer), activity.getString(R.string.check_protocol_msg_sub));
        assertTrue(button(activity).hasOnClickListeners());
    }

    @Test
    @Config(qualifiers = "large")
    public void vendorFlagOnALargeScreenCollapsesAndFixesTheActionBar() {
        // Passes 0x4 in EXTRA_MIUI_FLAGS on a large screen; the action bar must end with expand
        // state 0 and not resizable.
        Intent intent = new Intent(mContext, MaintenanceModeActivity.class)
                .putExtra(AppCompatActivity.EXTRA_MIUI_FLAGS, 0x4);
        MaintenanceModeActivity activity = Robolectric.buildActivity(MaintenanceModeActivity.class, intent)
                .setup().get();

        assertEquals(0, activity.getAppCompatActionBar().getExpandState());
        assertFalse(activity.getAppCompatActionBar().isResizable());
    }

    private void addMaintenanceUser() {
        TestSupport.addMaintenanceUser(mUserManager);
    }

    /** Opens maintenance mode, with a credential, while user 110 is still partial. */
    private Activity openWhileTheSpaceIsPartial() {
        mUsers.setMaxSupportedUsers(4);
        setOwnerPin();
        Activity activity = Robolectric.setupActivity(MaintenanceModeActivity.class);
        tap(checkbox(activity));
        addMaintenanceUser();
        mUserManager.getUserInfo(MAINTENANCE_ID).partial = true;
        button(activity).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    private static void setOwnerPin() {
        // Sets a PIN for user 0 where there was no credential before.
        HostServices.LOCK_SETTINGS.setLockCredential(LockscreenCredential.createPin("1234"),
                LockscreenCredential.createNone(), 0);
    }

    private static CheckBox checkbox(Activity activity) {
        return activity.findViewById(R.id.disclaimer_button);
    }

    private static Button button(Activity activity) {
        return activity.findViewById(R.id.maintenanceModeButton);
    }

    private static ShadowAlertDialog latestDialog() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void clickDialogButton(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        // Idling runs what the dialog button posted to the main thread before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A real tap: the checkbox listener only acts on a pressed box. */
    private static void tap(CheckBox box) {
        box.setPressed(true);
        box.performClick();
        // Released after the click, so the next tap also starts from an unpressed box.
        box.setPressed(false);
    }

    private static void clickLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Clicks the first clickable span of the text, which is the link, then idles the main
        // looper.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertLink(TextView view, String linkWord) {
        Spanned text = (Spanned) view.getText();
        // The link word must end the text, and both its clickable span and its colour span must
        // start where the word begins; for a 20-character text ending in a 4-character word, both
        // start at 16.
        int start = text.length() - linkWord.length();
        assertTrue(text.toString().endsWith(linkWord));
        assertEquals(start, text.getSpanStart(text.getSpans(0, text.length(), ClickableSpan.class)[0]));
        assertEquals(start, text.getSpanStart(text.getSpans(0, text.length(), ForegroundColorSpan.class)[0]));
    }
}
