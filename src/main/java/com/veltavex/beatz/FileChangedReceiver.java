/*
 * Base class for receivers of file-change broadcasts; createIntentFilter builds a filter for the
 * same action that FileChangeObserver sends, for registering subclasses.
 */
package com.veltavex.beatz;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

public abstract class FileChangedReceiver extends BroadcastReceiver {
    public static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.veltavex.beats.FILE_CHANGED");
        return intentFilter;
    }
}
