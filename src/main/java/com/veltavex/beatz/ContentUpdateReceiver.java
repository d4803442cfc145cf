/*
 * Mirrors like changes onto downloaded songs: each broadcast carrying a Song is handed to
 * SongDownloadManager with the song's id as a string.
 */
package com.veltavex.beatz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.net.dto.model.Song;

import java.io.Serializable;

/**
 * Registered by every started BaseActivity for the content-update broadcast. A liked or unliked
 * song (EXTRA, with EXTRA_ADD_REMOVE as the new like state) updates its downloaded copy, so the
 * offline lists show the same state.
 */
public class ContentUpdateReceiver extends BroadcastReceiver {
    public static final IntentFilter INTENT_FILTER = new IntentFilter("ACTION_CONTENT_UPDATE");

    @Override
    public void onReceive(Context context, Intent intent) {
        Serializable data = intent.getSerializableExtra("EXTRA");
        // Any other extra, or none, is ignored.
        if (data instanceof Song) {
            // A missing EXTRA_ADD_REMOVE reads as false, so it is treated as an unlike.
            SongDownloadManager.getInstance().setLiked(String.valueOf(((Song) data).id),
                    intent.getBooleanExtra("EXTRA_ADD_REMOVE", false));
        }
    }
}
