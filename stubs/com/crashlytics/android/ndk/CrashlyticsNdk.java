/*
 * Stand-in for the Crashlytics NDK kit of Fabric (not served here; see io.fabric.sdk.android.Fabric).
 */
package com.crashlytics.android.ndk;

/**
 * Has no members and reports no native crashes, unlike Fabric's NDK kit.
 */
public class CrashlyticsNdk {
}
