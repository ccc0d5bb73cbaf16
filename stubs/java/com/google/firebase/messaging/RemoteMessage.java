// A plain stand-in for Firebase Cloud Messaging's RemoteMessage: a push message read from the
// extras of the intent that starts the messaging service. "from" is the sender,
// "notification_body" the notification's text, every other text extra is data.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    static final String FROM = "from";
    static final String NOTIFICATION_BODY = "notification_body";

    private final Bundle extras;

    RemoteMessage(Bundle extras) {
        this.extras = extras != null ? extras : new Bundle();
    }

    public String getFrom() {
        return extras.getString(FROM);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            String value = extras.getString(key);
            if (!FROM.equals(key) && !NOTIFICATION_BODY.equals(key) && value != null) {
                data.put(key, value);
            }
        }
        return data;
    }

    /**
     * Null when the message has no notification part.
     */
    public Notification getNotification() {
        String body = extras.getString(NOTIFICATION_BODY);
        return body != null ? new Notification(body) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
