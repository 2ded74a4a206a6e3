/*
 * Reports whether the app holds every permission the receiver service lists, checking them in
 * order and returning false at the first one not granted.
 */
package com.lordevia.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.lordevia.api.receiver.SBAPIReceiverService;

public class SBUtils {

    /**
     * True when every permission in SBAPIReceiverService.PERMISSIONS is granted.
     */
    public static boolean hasPermissions(Context context) {
        // An empty list leaves the loop without a check, so the method returns true.
        for (String permission : SBAPIReceiverService.PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
