/*
 * Player-based screen that only sets its placeholder layout and toolbar, leaving playback handling
 * to PlayerBaseActivity.
 */
package com.veltavex.beatz.ui.activity;

import android.os.Bundle;

import com.veltavex.beatz.R;

public class PlaceholderPlaybackActivity extends PlayerBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_placeholder);
        initializeToolbar();
    }
}
