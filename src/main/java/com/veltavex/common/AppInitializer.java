/*
 * Restores the saved device details into memory when a process starts, so every process reports
 * the Device values that the splash screen recorded.
 */
package com.veltavex.common;

import android.content.Context;

import com.veltavex.beatz.util.AppPreferences;

public class AppInitializer {

    /**
     * Runs once per process from Application.onCreate. The splash screen fills the Device fields
     * and saves them; every other process (the music service, receivers, a restored activity)
     * gets them back here before anything sends them to the server.
     */
    public static void init(Context context) {
        AppPreferences.loadDeviceInfo(context);
    }
}
