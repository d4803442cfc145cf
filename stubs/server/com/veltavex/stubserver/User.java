/*
 * Part of the stand-in server (see StubServer): one account, registered by MSISDN or by sign-up,
 * with its password, pending OTP, profile, settings, likes, follows and histories.
 */
package com.veltavex.stubserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

final class User {
    final long id;
    final String number;
    final long memberSince = System.currentTimeMillis();
    String deviceId, passwordHash, otp, otpPurpose, verifiedOtp;
    long otpExpiry;
    boolean blaze, verified;
    String firstName, emailId, dob, profession;
    String quality = "AUTO", language = "en";
    boolean notifications = true;
    /** Only a test's own call (StubServer.markSubscribed / markOwned) sets these. */
    boolean subscribed;
    long subscribedSince;
    final Set<String> owned = new HashSet<>();
    /** song id / artist id -> time, oldest first. */
    final LinkedHashMap<Long, Long> likes = new LinkedHashMap<>(), follows = new LinkedHashMap<>();
    final List<String> searches = new ArrayList<>();
    final List<String> plays = new ArrayList<>();

    User(long id, String number) {
        this.id = id;
        this.number = number;
    }
}
