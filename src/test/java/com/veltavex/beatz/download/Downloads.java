/*
 * Test helpers that drive the real download path without a network. completed enqueues the song
 * through SongDownloadManager, marks the shadow request successful and writes a sixteen-byte file
 * at the song's path before it reports success, so the manager sees a finished request and a
 * present file. clear deletes every stored song and closes the controller's database.
 */
package com.veltavex.beatz.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;

import com.veltavex.beatz.net.dto.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** For tests outside this package: a song left as a finished download (its file written, its download done). */
public final class Downloads {

    private Downloads() {
    }

    public static void completed(Song song) throws IOException {
        long refId = SongDownloadManager.getInstance().downloadSong(song);
        DownloadManager manager = DownloadController.getInstance().getDownloadManager();
        shadowOf(shadowOf(manager).getRequest(refId)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File file = new File(DownloadUtils.getDownloadFilePath(song.id));
        // The download folder may not exist yet in a fresh test, so the parent folders are made
        // before the file is opened.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        // Reported last, after the request status and the file are both in place.
        SongDownloadManager.getInstance().updateDownloadStatus(String.valueOf(refId), DownloadManager.STATUS_SUCCESSFUL);
    }

    /** DownloadController outlives each test's application: its downloads are removed and its database closed. */
    public static void clear() {
        for (Song song : SongDownloadManager.getInstance().loadAllSongs()) {
            SongDownloadManager.getInstance().deleteSongById(song.id);
        }
        DownloadController.getInstance().getDatabase().close();
    }
}
