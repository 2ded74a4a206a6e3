/*
 * Stand-in for Fabric (not served here). Crash reports go to a service that can't be reached, so
 * the kits are not started.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns a new object on every call, unlike Fabric, which keeps and returns one shared
     * instance.
     */
    public static Fabric with(Context context, Object... kits) {
        Log.i("Fabric", "crash reporting is not available: " + kits.length + " kits not started");
        return new Fabric();
    }
}
