/*
 * Posts high-importance, ongoing maintenance-mode notifications under a channel id and a
 * notification id that the caller chooses. The constructor looks up the NotificationManager once.
 * startNotification creates or refreshes the channel, builds a notification whose tap opens
 * MaintenanceModeActivity, and posts it. A later call with the same notification id replaces the
 * earlier notification instead of adding another.
 */
package com.miui.maintenancemode.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.miui.maintenancemode.R;
import com.miui.maintenancemode.ui.MaintenanceModeActivity;

public class MmNotification {

    private static final String TAG = "MmNotification";

    private final Context mAppContext;
    /**
     * getSystemService can return null; startNotification checks for this and then posts nothing.
     */
    private final NotificationManager mNotificationManager;

    public MmNotification(Context context) {
        mAppContext = context;
        mNotificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * content is shown in both the collapsed and expanded views. id names the channel, and
     * notifyId lets a later call replace this notification. cancel decides whether tapping the
     * notification removes it.
     */
    public void startNotification(String content, String id, int notifyId, boolean cancel) {
        String name = mAppContext.getResources().getString(R.string.maintenance_mode);
        if (mNotificationManager == null) {
            Log.w(TAG, "NotificationManager is null");
            return;
        }
        NotificationChannel notificationChannel = new NotificationChannel(
                id,
                name,
                NotificationManager.IMPORTANCE_HIGH);
        // Registering an id that already exists reuses that channel and does not add a second one,
        // so calling this on every post works.
        mNotificationManager.createNotificationChannel(notificationChannel);

        Notification.Builder builder = new Notification.Builder(mAppContext, id);
        builder.setContentTitle(mAppContext.getResources().getString(R.string.maintenance_mode));
        builder.setContentText(content);
        builder.setStyle(new Notification.BigTextStyle().bigText(content));
        builder.setSmallIcon(R.drawable.notification);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(getPendingIntent());
        // Ongoing stops the user from swiping the notification away; when cancel is true, a tap
        // still clears it.
        builder.setOngoing(true);
        builder.setAutoCancel(cancel);

        Bundle bundle = new Bundle();
        bundle.putBoolean("miui.showAction", true);
        builder.setExtras(bundle);

        mNotificationManager.notify(notifyId, builder.build());
    }

    private PendingIntent getPendingIntent() {
        Intent intent = new Intent(mAppContext, MaintenanceModeActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(mAppContext, MaintenanceModeActivity.class));
        // NEW_TASK is required because the activity is launched from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // FLAG_IMMUTABLE stops holders of the PendingIntent from altering the intent. The fixed
        // request code with an equal intent makes each call match the same PendingIntent.
        return PendingIntent.getActivity(mAppContext, 100010, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
