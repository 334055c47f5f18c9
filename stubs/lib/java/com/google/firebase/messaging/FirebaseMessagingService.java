// Stand-in for Firebase Messaging's FirebaseMessagingService: a plain service whose message and token
// callbacks a subclass overrides; nothing here delivers messages (a run or test calls them).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
