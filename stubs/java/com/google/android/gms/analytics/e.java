// Stand-in for Google Analytics' Tracker under its obfuscated name (AnalyticsTracker, SignInFragment):
// set values are added to every later hit; hits are kept in memory (getHits) and logged, sent nowhere.
// Tracker extends this class, so both the real and the obfuscated member names reach one tracker.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class e {

    private final Map<String, String> values = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    e(String trackingId) {
        values.put("&tid", trackingId);
    }

    /**
     * setScreenName.
     */
    public synchronized void a(String screenName) {
        values.put("&cd", screenName);
    }

    /**
     * set.
     */
    public synchronized void a(String key, String value) {
        values.put(key, value);
    }

    /**
     * send.
     */
    public synchronized void a(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(values);
        hit.putAll(params);
        hits.add(hit);
        Log.i("GoogleAnalytics", "hit " + hit);
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
