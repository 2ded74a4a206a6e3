/*
 * Stand-in for Firebase Remote Config (not served here).
 */
package com.google.firebase.remoteconfig;

/**
 * Only settings here; Firebase's also gives the last fetch time and status.
 */
public interface FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings getConfigSettings();
}
