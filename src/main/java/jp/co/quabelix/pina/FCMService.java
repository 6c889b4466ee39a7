/*
 * Firebase messaging service that logs each new registration token and forwards it to
 * ApplicationMain, and turns incoming messages into notifications. A message's notification
 * payload is used when present. Otherwise a non-empty data map is read for "title" and "body". In
 * both cases a NotificationThread starts only when both values are non-null, so a message missing
 * either is dropped.
 */
package jp.co.quabelix.pina;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.nortetro.assault_cording_package.ST_Log;

public class FCMService extends FirebaseMessagingService {

    @Override
    public void onCreate() {

    }
    
    @Override
    public void onNewToken(String token) {
        ST_Log.i("Firebase Token = " + token);
        ApplicationMain.setFcmTokenString(token);
        
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        ST_Log.i("Receive FCM Message");
        if (remoteMessage != null) {
            if (remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();
                if (title != null && body != null) {
                    NotificationThread thread = new NotificationThread(getApplicationContext(), title, body);
                    thread.start();
                }
            } else if (remoteMessage.getData().size() > 0){
                Map<String, String> param = remoteMessage.getData();
                String title = param.get("title");
                String body = param.get("body");
                if (title != null && body != null) {
                    NotificationThread thread = new NotificationThread(getApplicationContext(), title, body);
                    thread.start();
                }
            }
        }
    }
}
