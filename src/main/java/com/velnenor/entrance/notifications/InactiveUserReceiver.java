/*
 * Posts a reminder notification whenever this receiver gets a broadcast, and tapping it opens
 * EntranceActivity. onReceive builds the launch intent with a source marker and wraps it in a
 * PendingIntent. It then builds the notification from string and drawable resources and posts it
 * under a fixed id.
 */
package com.velnenor.entrance.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;

import com.velnenor.entrance.EntranceActivity;
import com.velnenor.entrance.R;

public class InactiveUserReceiver extends BroadcastReceiver {
    
    public static final String ACTION_NOTIFY_INACTIVE_USER = "NOTIFY_INACTIVE_USER";
    public static final String LAUNCH_START_EXTRA_INACTIVE_USER_NOTIFICATION =
            "launch-from-inactive-user-notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Create PendingIntent for opening Entrance
        Intent notificationIntent = new Intent(context, EntranceActivity.class);
        // Tags the launch with the inactive-user marker under the launch-start key, so the started
        // intent records that it came from this notification.
        notificationIntent.putExtra("com.velnenor.entrance.launch.start.EXTRA",
                LAUNCH_START_EXTRA_INACTIVE_USER_NOTIFICATION);

        Resources r = context.getResources();

        // Create notification content strings.
        String contentTitle = r.getString(R.string.app_name);
        String contentText = r.getString(R.string.notification_inactive_user_reminder_text);

        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent with request code 0
        // before creating the new one, so the extra always reflects this intent.
        PendingIntent startEntrance = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        // Build the notification
        Notification notification = new Notification.Builder(context)
        .setContentTitle(contentTitle)
        .setContentText(contentText)
        .setContentIntent(startEntrance)
        .setAutoCancel(true)
        .setLargeIcon(
                BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.notification_icon_large))
        .setSmallIcon(R.drawable.notification_icon_small)
        .build();

        // Place the notification
        notificationManager.notify(5688, notification);
    }
}
