/*
 * Holds lower-case, underscore-joined group names that split users by registration, payment and
 * device type, plus one name for everyone.
 */
package com.veltavex.beatz.net.dto;

public interface FirebaseSubscribeType {

    String ALL = "all";
    String USER_REGISTERED = "user_registered";
    String USER_UNREGISTERED = "user_unregistered";
    String USER_PAID = "user_paid";
    String USER_UNPAID = "user_unpaid";
    String DEVICE_ANDROID_PHONE = "device_android_phone";
}
