/*
 * Stand-in for the Firebase Cloud Messaging SDK (not served here): the token is made on this
 * device (a random UUID) the first time it is asked for, and kept in the app's SharedPreferences.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public final class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized Task<String> getToken() {
        try {
            // There is no FirebaseApp here: the context is the application of this process
            SharedPreferences preferences = ActivityThread.currentApplication()
                    .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE);
            String token = preferences.getString("token", null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                preferences.edit().putString("token", token).apply();
            }
            return new Task<>(token, null);
        } catch (RuntimeException e) {
            return new Task<>(null, e);
        }
    }
}
