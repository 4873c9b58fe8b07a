// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging).
// Nothing delivers pushes to it; tests call onMessageReceived on a service they start.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public final IBinder onBind(Intent intent) {
        // Null here; the real service returns its own binder.
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
