/*
 * Stand-in for Firebase Remote Config. The real one fetches values from a Firebase project on
 * Google's servers; with no server a key has no value, so getString answers "" as the real one does
 * for a key that was never fetched nor given a default.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public String getString(String key) {
        return "";
    }
}
