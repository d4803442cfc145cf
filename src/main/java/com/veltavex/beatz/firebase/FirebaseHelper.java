/*
 * Keeps this device's Firebase Cloud Messaging topic subscriptions in line with current app state,
 * so a push sent to a topic reaches only matching devices. subscribeToTopics reads the
 * notification, subscription and login state and drives the two thin wrappers. Each wrapper only
 * forwards one topic name to FirebaseMessaging.
 */
package com.veltavex.beatz.firebase;

import com.google.firebase.messaging.FirebaseMessaging;
import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.util.AppActions;

public class FirebaseHelper {

    public static void subscribeToTopics() {
        // With notifications off, every topic the else branch can join is left. A topic added
        // there must also be added here.
        if (!AppActions.isNotificationEnabled()) {
            unsubscribeTopic("all");
            unsubscribeTopic("user_paid");
            unsubscribeTopic("user_unpaid");
            unsubscribeTopic("user_registered");
            unsubscribeTopic("user_unregistered");
            unsubscribeTopic("device_android_phone");
        } else {
            subscribeTopic("all");

            // Each pair joins one topic and leaves its opposite, so a device never stays in both
            // after its state changes.
            if (AppActions.isSubscribed(BeatzApplication.getAppContext())) {
                subscribeTopic("user_paid");
                unsubscribeTopic("user_unpaid");
            } else {
                subscribeTopic("user_unpaid");
                unsubscribeTopic("user_paid");
            }

            if (AppActions.isLoggedIn(BeatzApplication.getAppContext())) {
                unsubscribeTopic("user_unregistered");
                subscribeTopic("user_registered");
            } else {
                unsubscribeTopic("user_registered");
                subscribeTopic("user_unregistered");
            }

            subscribeTopic("device_android_phone");
        }
    }

    public static void subscribeTopic(String topicName) {
        FirebaseMessaging.getInstance().subscribeToTopic(topicName);
    }

    public static void unsubscribeTopic(String topicName) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
    }
}
