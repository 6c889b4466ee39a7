// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService) written for this project; not the real library.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's push receiver. There is no push server; a run delivers a message by calling
 * onMessageReceived with a RemoteMessage made by RemoteMessage.Builder, and a new token with
 * onNewToken.
 */
public class FirebaseMessagingService extends Service {
    public FirebaseMessagingService() {
    }

    /** A push message arrived (called on a worker thread by the real service). */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The installation got a new token. */
    public void onNewToken(String token) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
