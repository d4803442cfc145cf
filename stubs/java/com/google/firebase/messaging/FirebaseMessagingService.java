// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Nothing is received from a server:
// a push is tried by starting the service with an Intent whose extras are the message (see RemoteMessage).
// The message is handed to onMessageReceived on a worker thread, as the real service does.
package com.google.firebase.messaging;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

public class FirebaseMessagingService extends IntentService {

    public FirebaseMessagingService() {
        super("FirebaseMessagingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
