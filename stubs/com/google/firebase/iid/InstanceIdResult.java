/*
 * Stand-in for Firebase Instance ID (it needs Google's servers and Play services).
 */
package com.google.firebase.iid;

/**
 * A class with only the token; Firebase's is an interface that also gives getId.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
