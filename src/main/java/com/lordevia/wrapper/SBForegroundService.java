/*
 * Lets other code end a foreground session by starting the service with ACTION_STOP_FOREGROUND.
 * Any other start is ignored, and binding is not supported.
 */
package com.lordevia.wrapper;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SBForegroundService extends Service {
    public static final String ACTION_STOP_FOREGROUND = "com.lordevia.sinservice.action.stopforeground";

    public static boolean IS_SERVICE_RUNNING = false;

    /**
     * The stop action leaves the foreground, removing the notification, and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent && ACTION_STOP_FOREGROUND.equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
        }
        // Not sticky, so Android does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
