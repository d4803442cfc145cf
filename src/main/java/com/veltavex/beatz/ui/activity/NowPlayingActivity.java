/*
 * onCreate logs twice, then starts MainPlaybackActivity with a bare intent that carries none of
 * its own extras or data. It then finishes, leaving no entry of its own behind.
 */
package com.veltavex.beatz.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.veltavex.beatz.util.Logger;

/**
 * An empty activity that forwards to {@link MainPlaybackActivity} and finishes.
 */
public class NowPlayingActivity extends Activity {

    private static final String TAG = Logger.getTag(NowPlayingActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logDebug(TAG, "onCreate");
        Logger.logDebug(TAG, "Running on a non-TV Device");
        startActivity(new Intent(this, MainPlaybackActivity.class));
        finish();
    }
}
