// Stand-in for Firebase Cloud Messaging's RemoteMessage, made from an Intent's extras in FCM's wire form:
// "from" is the sender, "gcm.notification.body" the notification body, other "google."/"gcm." keys and
// "collapse_key" are delivery metadata, and every other string extra is the data payload.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION_BODY = "gcm.notification.body";

    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("collapse_key")
                    && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        notification = extras.containsKey(NOTIFICATION_BODY)
                ? new Notification(extras.getString(NOTIFICATION_BODY)) : null;
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /**
     * The notification, or null when the message carries none.
     */
    public Notification getNotification() {
        return notification;
    }

    public static final class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
