/*
 * Passes debug messages to Android's Log.d with the given tag.
 */
package com.lordevia.wrapper;

import android.util.Log;

public class SBLogHelper {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
