/*
 * Watches one directory for moves, deletions, creations and modifications. It logs each event and
 * broadcasts a file-changed intent whose action matches the filter from FileChangedReceiver. The
 * context used for the broadcast is held weakly.
 */
package com.veltavex.beatz;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import com.veltavex.beatz.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public class FileChangeObserver extends FileObserver {
    private static final String TAG = FileObserver.class.getSimpleName();
    private final WeakReference<Context> contextRef;
    private String basePath;

    public FileChangeObserver(String basePath, Context context) {
        super(basePath, FileObserver.MODIFY | FileObserver.MOVED_FROM | FileObserver.MOVED_TO
                | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF
                | FileObserver.MOVE_SELF);
        contextRef = new WeakReference<Context>(context);
        // A trailing separator is guaranteed so that basePath + path forms a full path: "/music"
        // and "/music/" both become "/music/".
        this.basePath = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    }

    @Override
    public void onEvent(int event, String path) {
        // Masking with ALL_EVENTS keeps only the event-type bits. The cases from MOVED_FROM
        // through DELETE have no break, so each one also runs every later case down to
        // DELETE_SELF, logging those lines and sending the broadcast. CREATE only logs, and MODIFY
        // goes to default and does nothing.
        switch (event & FileObserver.ALL_EVENTS) {
            case FileObserver.MOVED_FROM:
                Logger.logError(TAG, "MOVED_FROM:" + basePath + path);
            case FileObserver.MOVED_TO:
                Logger.logError(TAG, "MOVED_TO:" + path);
            case FileObserver.MOVE_SELF:
                Logger.logError(TAG, "MOVE_SELF:" + path);
            case FileObserver.DELETE:
                Logger.logError(TAG, "DELETE:" + basePath + path);
            case FileObserver.DELETE_SELF:
                Intent intent = new Intent("com.veltavex.beats.FILE_CHANGED");
                contextRef.get().sendBroadcast(intent);
                Logger.logError(TAG, "DELETE_SELF:" + basePath + path);
                break;
            case FileObserver.CREATE:
                Logger.logError(TAG, "CREATE:" + basePath + path);
                break;
            default:
                break;
        }
    }
}
