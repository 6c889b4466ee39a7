// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessaging) written for this project; not the real library.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

/**
 * There is no push server: getToken() answers with this installation's token, a random one made
 * on first use and kept in the SharedPreferences "firebase_stand_in" (key "token"), so it stays the
 * same across restarts until the app's data is cleared.
 */
public final class FirebaseMessaging {
    static final String PREFS_NAME = "firebase_stand_in";
    static final String PREFS_KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** A completed Task with the token; failed if no application is running yet. */
    public Task<String> getToken() {
        Application application = ActivityThread.currentApplication();
        if (application == null) {
            return Tasks.forException(new IllegalStateException("no application to keep the token in"));
        }
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Application.MODE_PRIVATE);
            String token = prefs.getString(PREFS_KEY_TOKEN, null);
            if (token == null) {
                token = randomPart(16) + ":APA91b" + randomPart(100);
                prefs.edit().putString(PREFS_KEY_TOKEN, token).commit();
            }
            return Tasks.forResult(token);
        }
    }

    private static String randomPart(int bytes) {
        byte[] data = new byte[bytes];
        new SecureRandom().nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
