// Stand-in for Google Analytics' Tracker under its real member names (BeatzApplication, MainPlaybackActivity,
// InstallReferrerReceiver); the work is done by its obfuscated-name base class e.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker extends e {

    Tracker(String trackingId) {
        super(trackingId);
    }

    public void set(String key, String value) {
        a(key, value);
    }

    public void send(Map<String, String> params) {
        a(params);
    }
}
