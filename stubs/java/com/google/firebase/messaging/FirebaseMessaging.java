/*
 * Stand-in for Firebase Cloud Messaging (the push service). The real one needs a Firebase project
 * and Google's servers; this one keeps the API that the app calls and hands out a registration
 * token made on this device, the same for the whole process.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * A new token each run, unlike the library's, which persists across restarts.
     */
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
