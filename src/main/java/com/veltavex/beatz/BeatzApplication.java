/*
 * Sets up process-wide state when the app starts. It stores a weak reference to the application
 * context for static access, gets the Google Analytics instance, runs the common and download
 * initializers, and on Android O and later creates the low-importance notification channel.
 * getAppContext and getTracker depend on onCreate having run, because the fields they read are
 * assigned there.
 */
package com.veltavex.beatz;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.veltavex.beatz.download.DownloadController;
import com.veltavex.common.AppInitializer;

import java.lang.ref.WeakReference;

public class BeatzApplication extends Application {

    private static WeakReference<Context> contextRef;
    private static GoogleAnalytics analytics;
    private Tracker tracker;

    public static Context getAppContext() {
        // contextRef is assigned only in onCreate, so this must not be called before the
        // application has been created.
        return contextRef.get();
    }

    public synchronized Tracker getTracker() {
        // Synchronized lazy creation gives the application a single tracker even when several
        // threads ask for it at once.
        if (tracker == null) {
            tracker = analytics.newTracker(getString(R.string.ga_tracker_id));
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = GoogleAnalytics.getInstance(this);
        contextRef = new WeakReference<>(getApplicationContext());
        AppInitializer.init(getApplicationContext());
        DownloadController.init(getApplicationContext());
        // The one channel that the player and the push notifications post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("BEATS_CHANNEL_ID", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }
}
