// Plain stand-in for Firebase Cloud Messaging's service base class: push delivery is a Google
// service that cannot run here. The system (or a test) calls onNewToken with a token.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
