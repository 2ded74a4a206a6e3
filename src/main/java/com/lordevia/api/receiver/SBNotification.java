/*
 * Builds and posts one notification for a received message. On Android 8 and later it first
 * creates the channel that notifications need there.
 */
package com.lordevia.api.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

public class SBNotification {
    /**
     * Every message is posted under this one id, so a new message replaces the previous
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "sonicboom";

    /**
     * Posts the message with its image (which may be null) under NOTIFICATION_ID.
     */
    public static void showNotification(String shortMessage, String longMessage, Bitmap image, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for each message leaves one channel.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Sonicboom messages",
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(shortMessage)
                .setContentText(longMessage)
                .setLargeIcon(image)
                .setStyle(new Notification.BigPictureStyle().bigPicture(image))
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
