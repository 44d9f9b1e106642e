/*
 * Runs the screen for creating a separate maintenance-mode user space from the system user, and
 * for closing that space from inside it. Each resume or configuration change calls initUi to load
 * the layout and strings, then startUserHandlePrepare to pick a UI by the current user id: the
 * system user gets link texts and a disclaimer checkbox that gates the button, the maintenance
 * user gets a close button and a notification, and any other user sees a refusal. On the system
 * user, the button checks the user limit and lock-screen security, then opens dialogs whose title
 * string decides what their buttons do: create, set a password, or agree to the disclaimer.
 * Creation shows a progress dialog and starts a service; if a partial space exists, a worker
 * thread polls until its removal completes, then creates the space and posts UI changes to
 * mHandler. A broadcast receiver closes the screen once the user is sent to the background.
 */
package com.miui.maintenancemode.ui;

import static com.miui.maintenancemode.constant.MaintenanceModeConstant.FLAG_MIUI_SPLIT_ACTIVITY;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.MAINTENANCE_MODE_PROP;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.ONE_MINUTE;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.ONE_SECOND;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.SETTINGS_BACKUP_PRIVACYSETTINGS;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.SETTINGS_PACKAGE_SUB;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.SETTINGS_PRIVACYSETTINGS;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.SETTINGS_SECURITY_UNLOCK;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.SETTINGS_SHOW_FRAGMENT;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.THREE_SECONDS;
import static com.miui.maintenancemode.constant.MaintenanceModeConstant.USER_ID_TO_SET_LOCK;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.internal.widget.LockPatternUtils;
import com.miui.maintenancemode.R;
import com.miui.maintenancemode.model.MaintenanceModeHandle;
import com.miui.maintenancemode.notification.MmNotification;
import com.miui.maintenancemode.utils.FileUtils;

import miui.os.Build;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;
import miuix.appcompat.app.ProgressDialog;

/**
 * @description activity of maintenance mode
 */

public class MaintenanceModeActivity extends AppCompatActivity {

    private static final String TAG = "MaintenanceModeActivity";
    /**
     * Upper bound for the font scale; getResources lowers any larger scale to this value.
     */
    private static final float FONT_SIZE_DEFAULT = 1.0F;
    /**
     * User id of the maintenance space, compared with UserHandle.myUserId() to choose a branch,
     * and passed to removeUser when leftovers are cleaned up or creation times out.
     */
    private static final int MAINTENANCE_MODE_USER_ID = 110;
    /**
     * Channel and notification ids handed to MmNotification when this screen runs inside the
     * maintenance space.
     */
    private static final String CHANNEL_ID = "com_miui_maintenancemode_channel_id";
    private static final int NOTIFICATION_ID = 100010;
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String MM_SERVICE_PACKAGE_NAME = "com.miui.maintenancemode";
    private static final String MM_SERVICE_CLASS_NAME = "com.miui.maintenancemode.service.MmService";
    private static final String MM_NTF_SERVICE_CLASS_NAME =
            "com.miui.maintenancemode.notification.MmNotificationService";
    /**
     * Built with the no-argument constructor while the activity is constructed, so it posts to
     * that thread's looper; the worker thread in createMaintenanceModeThenReboot reaches the views
     * only through it.
     */
    private final Handler mHandler = new Handler();
    private MaintenanceModeHandle mMaintenanceModeHandle;
    private LockPatternUtils mLockPatternUtils;
    /**
     * Null until createMaintenanceModeThenReboot runs; afterwards it is read by posted runnables,
     * by the receiver and by onDestroy, which each check it before use.
     */
    private ProgressDialog mOpenMaintenanceModeDialog;
    private ImageView mMainBackground;
    private TextView mBackup;
    private TextView mDisclaimer;
    private CheckBox mCheckbox;
    private TextView mTitle;
    private TextView mTitleMsg;
    private Button mMaintenanceModeButton;

    /**
     * One builder shared by every dialog; each buildAlertDialog call overwrites its title, message
     * and buttons before showing.
     */
    private AlertDialog.Builder mBuilder;
    /**
     * Filled by initUi. mOpenString, mSetPasswordString, mDisclaimerString and mBackupString also
     * serve as keys, compared with equals in the click handlers to decide which action runs.
     */
    private String mOpenMsgString;
    private String mBackupString;
    private String mCheckProtocolString;
    private String mDisclaimerString;
    private String mCheckProtocolMsgDetail;
    private String mOpenString;
    private String mSetPasswordString;
    /**
     * String resource ids for dialog button labels, passed to buildAlertDialog as positive and
     * negative labels.
     */
    private int mOpenId;
    private int mSettingId;
    private int mCancelId;
    private int mAgreeId;
    private int mDisagreeId;

    private Context mAppContext;
    /**
     * Set after registerReceiver so onDestroy unregisters only a receiver that was actually
     * registered.
     */
    private boolean mReceiverRegistered;

    private final BroadcastReceiver mMaintenanceModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            // Only ACTION_USER_BACKGROUND causes any action; every other delivered action falls
            // through and is ignored.
            if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
                // If creation never started there is no progress dialog, and the screen stays
                // open; otherwise the dialog is closed before the activity finishes.
                if (mOpenMaintenanceModeDialog == null) {
                    return;
                }
                if (mOpenMaintenanceModeDialog.isShowing()) {
                    mOpenMaintenanceModeDialog.dismiss();
                }
                finish();
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getAppCompatActionBar();
        // The bar is collapsed and fixed only when the intent carries the split flag and the
        // screen counts as split mode; otherwise initUi may expand it.
        if (bar != null && isNeedHideBackAndFixedSmallTitle() && isSplitModeEnabled()) {
            bar.setExpandState(0); // collapsed
            bar.setResizable(false);
        }

        initUi();
        mAppContext = getApplicationContext();
        mBuilder = new AlertDialog.Builder(this);
        mLockPatternUtils = new LockPatternUtils(mAppContext);
        mMaintenanceModeHandle = new MaintenanceModeHandle(mAppContext);

        //Clean up a leftover maintenance mode space that was not fully removed
        if ((UserHandle.myUserId() == UserHandle.USER_SYSTEM)
                && !mMaintenanceModeHandle.removeUserCompleted()) {
            // The result is only logged; creation later waits on removeUserCompleted before making
            // a new space.
            boolean isRemoved = mMaintenanceModeHandle.removeUser(MAINTENANCE_MODE_USER_ID);
            Log.d(TAG, "Delete dirty maintenance mode space, isRemoved = " + isRemoved);
        }

        // Each new instance starts with the disclaimer unchecked and the button disabled, so the
        // user must agree again before creating.
        mCheckbox.setChecked(false);
        mMaintenanceModeButton.setEnabled(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        boolean isForegroundUserSecure = mLockPatternUtils.isSecure(UserHandle.USER_SYSTEM);
        // On request code 0 with a secure system user the button listener is rebound; the privacy
        // check then decides whether to return early.
        if (requestCode == 0 && isForegroundUserSecure) {
            maintenanceModeButtonClick();
            if (!mMaintenanceModeHandle.isPrivacyEnable()) {
                return;
            }
        }

        // Both startSetPasswordActivity and startToBackupActivity use request code 4, so an OK
        // result from either reruns the security check; if a password now exists, the open dialog
        // appears.
        if (requestCode == 4 && resultCode == RESULT_OK) {
            checkSecureThenCreateMaintenanceMode();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // setContentView inside initUi replaces all views, so startUserHandlePrepare must run
        // again to rebind listeners, spans and texts to the new view objects.
        initUi();
        startUserHandlePrepare();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The per-user UI and the receiver are set up on each resume, not only at creation.
        startUserHandlePrepare();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the progress dialog so it does not stay attached to a destroyed window.
        if (mOpenMaintenanceModeDialog != null) {
            mOpenMaintenanceModeDialog.dismiss();
        }
        if (mReceiverRegistered) {
            this.unregisterReceiver(mMaintenanceModeReceiver);
            mReceiverRegistered = false;
        }
    }

    @Override
    public Resources getResources() {
        // Every getResources call in this class goes through this override, so all layouts and
        // strings are loaded with the capped font scale.
        Resources resources = super.getResources();
        if (resources == null) {
            Log.e(TAG,"get resources null!");
            return null;
        }

        Configuration config = resources.getConfiguration();
        if (config == null) {
            Log.e(TAG, "get configuration null!");
            return null;
        }

        // Reset to the default font size, ignoring a larger system font scale
        if (config.fontScale > FONT_SIZE_DEFAULT) {
            Log.w(TAG, "Reset default font size for apps and ignore system font size!");
            config.fontScale = FONT_SIZE_DEFAULT;
            resources.updateConfiguration(config, resources.getDisplayMetrics());
        }

        return resources;
    }

    //Whether the intent asks to hide the back button and keep a small title
    private boolean isNeedHideBackAndFixedSmallTitle() {
        // False when there is no intent; true only when the flag bits include
        // FLAG_MIUI_SPLIT_ACTIVITY.
        return getIntent() != null && (getMiuiFlags(getIntent()) & FLAG_MIUI_SPLIT_ACTIVITY) != 0;
    }

    //Check whether to split mode
    private boolean isSplitModeEnabled() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        // Only a layout of exactly the large size matches, apart from tablet builds.
        boolean isLargeScreen = (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
        // Tablet builds count as split mode whatever the screen layout reports.
        return Build.IS_TABLET || isLargeScreen;
    }

    private void maintenanceModeButtonClick() {
        // setOnClickListener replaces any earlier listener, so the repeated calls from onResume
        // and onActivityResult do not stack handlers.
        mMaintenanceModeButton.setOnClickListener(v -> {
            int userId = UserHandle.myUserId();
            // The user id is read at click time; on a user other than the system or maintenance
            // user the click does nothing.
            switch (userId) {
                case UserHandle.USER_SYSTEM:
                    checkSecureThenCreateMaintenanceMode();
                    break;
                case MAINTENANCE_MODE_USER_ID:
                    closeMaintenanceMode();
                    break;
                default:
                    break;
            }
        });
    }

    private void checkboxClick() {
        mCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // isPressed is true only for a touch, so the setChecked calls made elsewhere in code
            // do not re-enter tipsWhileDeleting through this listener.
            if (buttonView.isPressed()) {
                mCheckbox.setChecked(isChecked);
                tipsWhileDeleting(isChecked);
            }
        });
    }

    private void initUi() {
        // Landscape gets its own layout; portrait outside split mode expands the bar first, and
        // any other orientation uses the portrait layout without changing the bar.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {
            setContentView(R.layout.maintenance_mode_activity_landscape);
        } else {
            if (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT && !isSplitModeEnabled()) {
                ActionBar bar = getAppCompatActionBar();
                bar.setExpandState(1); // expanded
            }
            setContentView(R.layout.maintenance_mode_activity);
        }

        // View references must be looked up again after every setContentView, because the earlier
        // ones point to views that were replaced.
        mMaintenanceModeButton = findViewById(R.id.maintenanceModeButton);
        mMainBackground = findViewById(R.id.mainBackground);
        mBackup = findViewById(R.id.backup);
        mTitle = findViewById(R.id.title);
        mTitleMsg = findViewById(R.id.title_msg);
        mDisclaimer = findViewById(R.id.disclaimer);
        mCheckbox = findViewById(R.id.disclaimer_button);

        mOpenMsgString = getResources().getString(R.string.open_maintenance_mode_msg);
        mBackupString = getResources().getString(R.string.open_maintenance_mode_msg_sub);
        mCheckProtocolString = getResources().getString(R.string.check_protocol_msg);
        mDisclaimerString = getResources().getString(R.string.check_protocol_msg_sub);
        mOpenString = getResources().getString(R.string.open_maintenance_mode);
        mSetPasswordString = getResources().getString(R.string.set_password_main_user);
        mCheckProtocolMsgDetail =getResources()
                .getString(R.string.check_protocol_msg_detail);

        mOpenId = R.string.open;
        mSettingId = R.string.setting;
        mCancelId = R.string.cancel;
        mAgreeId = R.string.agree;
        mDisagreeId = R.string.disagree;
    }

    private void startUserHandlePrepare() {
        // International builds return before any UI binding or receiver registration, so the
        // button stays disabled as onCreate left it.
        if (Build.IS_INTERNATIONAL_BUILD) {
            Log.d(TAG, "Not support international version!");
            return;
        }

        IntentFilter filterUserPresent = new IntentFilter();
        filterUserPresent.addAction(Intent.ACTION_USER_PRESENT);

        IntentFilter filter = new IntentFilter();
        int userId = UserHandle.myUserId();
        switch (userId) {
            case UserHandle.USER_SYSTEM:
                // The system-user branch first clears the maintenance property, then binds the two
                // link texts, the button and the checkbox.
                setMaintenanceModeProp();
                setTextStyle(mBackup, mOpenMsgString, mBackupString);
                setTextStyle(mDisclaimer, mCheckProtocolString, mDisclaimerString);
                maintenanceModeButtonClick();
                checkboxClick();
                filter.addAction(Intent.ACTION_USER_BACKGROUND); //User goes to the background
                break;
            case MAINTENANCE_MODE_USER_ID:
                mTitle.setText(R.string.maintenance_mode_close_title);
                mMaintenanceModeButton.setText(R.string.close_maintenance_mode);
                mMaintenanceModeButton.setEnabled(true);
                setViewInvisible();
                // Inside the maintenance space a notification with the click-to-close text is
                // posted, using the channel and id constants.
                new MmNotification(mAppContext)
                    .startNotification(mAppContext.getResources()
                                            .getString(R.string.click_to_close),
                                            CHANNEL_ID, NOTIFICATION_ID, false);
                maintenanceModeButtonClick();
                filter.addAction(Intent.ACTION_USER_SWITCHED);
                break;
            default:
                // Any other user sees only the refusal text and a toast; no button listener is
                // bound.
                mTitleMsg.setPadding(0, 0, 0, 0);
                mTitleMsg.setText(R.string.forbid_create);
                mMaintenanceModeButton.setVisibility(View.INVISIBLE);
                if (mMainBackground != null) {
                    mMainBackground.setVisibility(View.INVISIBLE);
                }
                mTitle.setVisibility(View.GONE);
                setViewInvisible();
                Toast.makeText(MaintenanceModeActivity.this,
                                getResources().getString(R.string.forbid_create),
                                Toast.LENGTH_LONG).show();
                break;
        }
        // Registration happens on every call to this method, using whatever actions the branch
        // above added.
        registerReceiver(mMaintenanceModeReceiver, filter);
        mReceiverRegistered = true;
    }

    private void setViewInvisible() {
        mBackup.setVisibility(View.INVISIBLE);
        mDisclaimer.setVisibility(View.INVISIBLE);
        mCheckbox.setVisibility(View.INVISIBLE);
    }

    // set text styles and dynamically bind methods on TextView.
    private void setTextStyle(final TextView textView, final String prefix, final String suffix) {
        // Without a suffix there is nothing to link, so the text view keeps its layout text.
        if (suffix == null) {
            Log.e(TAG,"setTextStyle suffix is null");
            return;
        }
        // The span covers only the suffix. Example: prefix "Read " and suffix "terms" give start 5
        // and end 10, so only "terms" is colored and clickable.
        int start = prefix.length();
        int end = start + suffix.length();

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        // "%s%s" joins prefix and suffix, so the span offsets computed above match the built text.
        spannableStringBuilder.append(String.format("%s%s", prefix, suffix));
        spannableStringBuilder.setSpan(
                new ForegroundColorSpan(mAppContext.getColor(R.color.blue)),
                start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableStringBuilder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // The suffix captured here is later compared against the current strings to choose
                // between the backup screen and the disclaimer dialog.
                styleToStartActivity(suffix);
            }

            @Override
            public void updateDrawState(TextPaint paint) {
                // Keeps the default link drawing, then removes the tap highlight and any shadow
                // layer.
                super.updateDrawState(paint);
                textView.setHighlightColor(mAppContext.getColor(android.R.color.transparent));
                paint.clearShadowLayer();
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        textView.setText(spannableStringBuilder);
        // ClickableSpan receives taps only when the text view uses LinkMovementMethod.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // Long press is turned off so pressing the link does not start text selection.
        textView.setLongClickable(false);
    }

    // Open the settings screen to set a lock screen password for the main user
    private void startSetPasswordActivity() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(SETTINGS_PACKAGE_NAME,
                SETTINGS_SECURITY_UNLOCK));
        // Tells the settings screen to set the lock for the system user, the one checked by
        // isSecure.
        intent.putExtra(USER_ID_TO_SET_LOCK, UserHandle.USER_SYSTEM);
        // Request code 4 routes the result to onActivityResult, which reruns
        // checkSecureThenCreateMaintenanceMode on RESULT_OK.
        startActivityForResult(intent, 4);
    }

    //Handle a click on the 'backup' or disclaimer link text.
    private void styleToStartActivity(String suffix) {
        if (suffix == null) {
            Log.e(TAG,"styleToStartActivity suffix is null");
            return;
        }

        // If the two strings were equal, the backup branch would always win because it is tested
        // first.
        if (suffix.equals(mBackupString)) {
            startToBackupActivity();
        } else if (suffix.equals(mDisclaimerString)) {
            // The disclaimer dialog is cancelable, unlike the open and password dialogs.
            buildAlertDialog(mDisclaimerString, mCheckProtocolMsgDetail,
                                true, mAgreeId, mDisagreeId);
        }
    }

    private void startToBackupActivity() {
        Intent intent = new Intent();
        intent.setClassName(SETTINGS_PACKAGE_NAME,
                SETTINGS_PACKAGE_SUB);
        // API level P and below get one fragment name, later levels get the backup privacy
        // fragment.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            intent.putExtra(SETTINGS_SHOW_FRAGMENT,
                    SETTINGS_PRIVACYSETTINGS);
        } else {
            intent.putExtra(SETTINGS_SHOW_FRAGMENT,
                    SETTINGS_BACKUP_PRIVACYSETTINGS);
        }
        // Uses the same request code as the password screen, so an OK result here also leads into
        // the security check.
        startActivityForResult(intent, 4);
    }

    //Ask to open maintenance mode if the main user has a password, otherwise ask to set one.
    private void checkSecureThenCreateMaintenanceMode() {
        //Determine whether the number of user space has reached the upper limit
        if (!mMaintenanceModeHandle.canAddMoreUsers()) {
            // The button label changes to the limit message and the method returns before any
            // dialog is built.
            Log.e(TAG, "The maximum number of users in the system has been reached");
            mMaintenanceModeButton.setText(R.string.reached_max_user);
            Toast.makeText(MaintenanceModeActivity.this,
                    getResources().getString(R.string.create_fail_because_max_user),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Only the system user's lock is checked, since creation is started from that user.
        boolean isForegroundUserSecure = mLockPatternUtils.isSecure(UserHandle.USER_SYSTEM);
        if (isForegroundUserSecure) {
            // FileUtils.openSecureFlag runs before the open dialog is shown, whether or not the
            // user then confirms.
            FileUtils.openSecureFlag();
            buildAlertDialog(mOpenString,
                            getResources().getString(R.string.reboot_msg),
                            false, mOpenId, mCancelId);
        } else {
            buildAlertDialog(mSetPasswordString,
                            getResources().getString(R.string.set_password_main_user_context),
                            false, mSettingId, mCancelId);
        }
    }

    private void buildAlertDialog(final String title, String message, boolean isCancelable,
                                  int positiveTextId, int negativeTextId) {
        // Both button lambdas capture the title, and the handlers compare it with the stored
        // strings to pick their action.
        mBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(isCancelable)
                .setPositiveButton(positiveTextId, (dialog, which) -> {
                    positiveButtonClick(title);
                })
                .setNegativeButton(negativeTextId, ((dialog, which) ->  {
                    negativeButtonClick(title);
                }))
                .show();
    }

 // deal with the logic when pressing the positive button.
    private void positiveButtonClick(String title) {
        if (title == null) {
            Log.e(TAG,"positiveButtonClick title is null");
            return;
        }

        // Each title maps to one action; a title matching none of the strings does nothing.
        if (title.equals(mOpenString)) {
            createMaintenanceModeThenReboot();
        } else if (title.equals(mSetPasswordString)) {
            startSetPasswordActivity();
        } else if (title.equals(mDisclaimerString)) {
            // The checkbox is set in code, which its listener ignores as not pressed, so
            // tipsWhileDeleting is called directly to enable the button.
            mCheckbox.setChecked(true);
            tipsWhileDeleting(true);
        }
    }

    // deal with the logic when pressing the negative button.
    private void negativeButtonClick(String title) {
        if (title == null) {
            Log.e(TAG,"positiveButtonClick title is null");
            return;
        }

        if (title.equals(mOpenString)) {
            Log.d(TAG, "Open maintenance mode canceled");
        } else if (title.equals(mSetPasswordString)) {
            Log.d(TAG, "Set password canceled");
        } else if (title.equals(mDisclaimerString)) {
            // Declining the disclaimer unchecks the box and disables the button, undoing any
            // earlier agreement.
            mCheckbox.setChecked(false);
            mMaintenanceModeButton.setEnabled(false);
        }
    }

    private void tipsWhileDeleting(boolean isChecked) {
        // While a partial maintenance space exists, agreement is refused: the box is unchecked,
        // the button disabled and a tip shown.
        if (mMaintenanceModeHandle.isMaintenanceModePartial()) {
            mCheckbox.setChecked(false);
            mMaintenanceModeButton.setEnabled(false);
            Toast.makeText(MaintenanceModeActivity.this,
                           getResources().getString(R.string.open_maintenance_mode_tips),
                           Toast.LENGTH_LONG).show();
        } else {
            mMaintenanceModeButton.setEnabled(isChecked);
        }
    }

    private void createMaintenanceModeThenReboot() {
        // The progress dialog stays up through creation; the worker thread, the failure path, the
        // receiver or onDestroy closes it.
        mOpenMaintenanceModeDialog = ProgressDialog.show(this,
                                    getResources().getString(R.string.open_maintenance_mode),
                                    getResources().getString(R.string.maintenance_mode_loading));
        // The service is started before the partial-space check, so it runs on both branches.
        createMaintenanceModeService();

        if (mMaintenanceModeHandle.isMaintenanceModePartial()) {
            mMaintenanceModeButton.setEnabled(false);
            // Polling and creation run on a separate thread so the sleeps do not block the UI;
            // view changes go through mHandler.
            new Thread(() -> {
                int waitTime = 1; // seconds
                int time = ONE_SECOND; // ms
                // The loop ends once removal completes, either right after creating the space or
                // at the next condition check.
                while (!mMaintenanceModeHandle.removeUserCompleted()) {
                    try {
                        Log.d(TAG, "Waiting to create maintenance mode user...wait time "
                                    + waitTime + "s");
                        // After the n-th sleep, time equals n times ONE_SECOND; the timeout check
                        // below compares it with ONE_MINUTE.
                        Thread.sleep(ONE_SECOND);
                        // After the n-th sleep, time is n * 1000. The timeout fires when time
                        // first exceeds ONE_MINUTE, that is, after about 61 seconds.
                        time = waitTime * ONE_SECOND;
                        waitTime++;
                    } catch (InterruptedException e) {
                        Log.e(TAG, "Thread sleep Interrupt!", e);
                        Thread.currentThread().interrupt();
                    }

                    // On timeout the failure message is shown, the maintenance user id is removed,
                    // and the thread ends without creating.
                    if (time > ONE_MINUTE) {
                        createdMaintenanceModeFailureDialog();
                        mMaintenanceModeHandle.removeUser(MAINTENANCE_MODE_USER_ID);
                        Log.e(TAG, "Creating failed because of creating timeout");
                        return;
                    }

                    if (mMaintenanceModeHandle.removeUserCompleted()) {
                        // The button is re-enabled as soon as removal completes, before creation
                        // starts.
                        mHandler.post(() -> mMaintenanceModeButton.setEnabled(true));
                        // createMaintenanceMode runs on this worker thread. Only the dismiss of
                        // the dialog, or the failure message, is posted to the main thread.
                        boolean isCreated = mMaintenanceModeHandle.createMaintenanceMode();
                        Log.d(TAG, "Create maintenance mode user, isCreated = " + isCreated);

                        // The progress bar should be shown in the creation process,and
                        // should be removed after the maintenance space is created.
                        if (isCreated && mOpenMaintenanceModeDialog != null) {
                            mHandler.post(() -> mOpenMaintenanceModeDialog.dismiss());
                        } else if (!isCreated) {
                            // Failure reuses the progress dialog to show the failure text, then
                            // closes it after a delay.
                            createdMaintenanceModeFailureDialog();
                        }
                    }
                }
            }).start();
        } else {
            // With no partial space there is nothing to wait for; the button is enabled at once
            // and the progress dialog stays up.
            mMaintenanceModeButton.setEnabled(true);
        }
    }

    private void createMaintenanceModeService() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(MM_SERVICE_PACKAGE_NAME, MM_SERVICE_CLASS_NAME));
        // The service is named by explicit package and class, so the intent reaches only that
        // component.
        startService(intent);
    }

    private void closeMaintenanceMode() {
        Log.d(TAG, "Close maintenance mode");

        // Nothing to close if the maintenance space does not exist
        if (!mMaintenanceModeHandle.isMaintenanceModeExisted()) {
            return;
        }

        // Clear the sys.maintenance_mode prop if it is set
        setMaintenanceModeProp();
        // switch to system space
        mMaintenanceModeHandle.switchUser(UserHandle.USER_SYSTEM);

        //Start the notification service as the system user.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(MM_SERVICE_PACKAGE_NAME, MM_NTF_SERVICE_CLASS_NAME));
        // UserHandle.SYSTEM makes the notification service run under the system user, although
        // this code runs inside the maintenance space.
        startServiceAsUser(intent, UserHandle.SYSTEM);
    }

    //Show that creating maintenance mode failed
    private void createdMaintenanceModeFailureDialog() {
        // Posted because the caller may be the worker thread; dialog changes must run on the
        // handler's thread.
        mHandler.post(() -> {
            //The progress dialog may not have been created
            if (mOpenMaintenanceModeDialog == null) {
                return;
            }
            mOpenMaintenanceModeDialog.setMessage(getResources().getString(R.string.create_fail));
            mOpenMaintenanceModeDialog.show();
        });

        // Closes the failure message after THREE_SECONDS, skipping it when the activity is
        // finishing or the dialog is already hidden.
        mHandler.postDelayed(() -> {
            //The progress dialog may not have been created
            if (mOpenMaintenanceModeDialog == null) {
                return;
            }

            if (!isFinishing() && mOpenMaintenanceModeDialog.isShowing()) {
                mOpenMaintenanceModeDialog.dismiss();
            }
        }, THREE_SECONDS);
    }

    private void setMaintenanceModeProp() {
        Log.d(TAG, "setMaintenanceModeProp");
        // The property reads as false when unset, and it is written only when it is currently
        // true.
        if (SystemProperties.getBoolean(MAINTENANCE_MODE_PROP,false)) {
            SystemProperties.set(MAINTENANCE_MODE_PROP,"false");
        }
    }
}
