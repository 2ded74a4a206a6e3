/*
 * Stand-in for the Crashlytics kit of Fabric (not served here; see io.fabric.sdk.android.Fabric).
 */
package com.crashlytics.android;

/**
 * Has no members, while Fabric's kit offers calls such as logException.
 */
public class Crashlytics {
}
