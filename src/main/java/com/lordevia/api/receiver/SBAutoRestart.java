/*
 * Keeps the receiver service alive with a repeating alarm that broadcasts to this receiver about
 * once a minute. Each broadcast restarts the service only when the shared isRunning flag says it
 * is wanted and the ActivityManager list no longer shows it.
 */
package com.lordevia.api.receiver;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Checks every minute, by a repeating alarm, that SBAPIReceiverService runs while the app wants
 * it (isRunning), and starts it again when Android no longer runs it.
 */
public class SBAutoRestart extends BroadcastReceiver {
    private static final long CHECK_INTERVAL = 60 * 1000;

    public static void startAutoRestartService(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same explicit Intent yield the same PendingIntent on every call,
        // so calling this again replaces the alarm instead of adding a second one.
        PendingIntent check = PendingIntent.getBroadcast(context, 0, new Intent(context, SBAutoRestart.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // ELAPSED_REALTIME does not wake the device, and inexact repeating lets Android batch
        // alarms, so checks can come later than every 60 seconds.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + CHECK_INTERVAL, CHECK_INTERVAL, check);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // After stopSBService clears isRunning, a service missing from the list is left stopped.
        if (SBAPIReceiverService.isRunning && !isServiceRunning(context)) {
            new SBAPIReceiverService().startSBService(context);
        }
    }

    private static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (SBAPIReceiverService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
