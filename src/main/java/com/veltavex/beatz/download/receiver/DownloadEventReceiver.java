/*
 * Reacts to the system download-complete broadcast by recording the finished download's status
 * with SongDownloadManager and, if that status is successful, encrypting the downloaded file on a
 * background task. When encryption succeeds it broadcasts a songs-list refresh carrying the
 * download id; any other outcome is only logged.
 */
package com.veltavex.beatz.download.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.veltavex.beatz.download.DownloadUtils;
import com.veltavex.beatz.download.SongDownloadManager;
import com.veltavex.beatz.util.CryptoUtils;
import com.veltavex.beatz.util.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.NoSuchPaddingException;

public class DownloadEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored, and the null check comes first because getAction can return
        // null.
        if (intent.getAction() != null && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            Logger.logError("Download Receiver", intent.toString());
            // A missing extra yields -1, which is still passed on, as the id string "-1".
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The status is recorded for every completed download, failed or not, before any
            // encryption starts.
            SongDownloadManager.getInstance().updateDownloadStatus(String.valueOf(downloadId), DownloadUtils.getDownloadStatus(downloadId));
            encryptCompletedDownload(context, downloadId);
        }
    }

    private void encryptCompletedDownload(final Context context, final long downloadId) {
        // The status is queried again rather than reused from onReceive, and only a successful
        // download is encrypted.
        if (DownloadUtils.getDownloadStatus(downloadId) == DownloadManager.STATUS_SUCCESSFUL) {
            new EncryptDownloadTask(context, downloadId).execute();
        }
    }

    /**
     * Static, so the task keeps no reference to the receiver, and the context is held weakly so a
     * running task does not keep it alive.
     */
    private static class EncryptDownloadTask extends AsyncTask<Void, Void, Boolean> {

        private long downloadId;
        private WeakReference<Context> contextRef;

        EncryptDownloadTask(Context context, long downloadId) {
            this.downloadId = downloadId;
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // Stays false if encryptDownloadedFile throws any of the caught exceptions, which
            // sends onPostExecute to the failure log.
            Boolean encrypted = false;
            try {
                CryptoUtils.encryptDownloadedFile(downloadId);
                encrypted = true;
            } catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | NoSuchProviderException e) {
                e.printStackTrace();
            }
            return encrypted;
        }

        @Override
        protected void onPostExecute(Boolean encrypted) {
            super.onPostExecute(encrypted);
            Context context = contextRef.get();
            // A context that has been collected also ends in the failure log, even after a
            // successful encryption.
            if (encrypted && context != null) {
                Intent intent = new Intent("com.veltavex.beatz.SongsListRefresh");
                intent.putExtra("downloadReferenceId", downloadId);
                context.sendBroadcast(intent);
            } else {
                Logger.logError("Download Receiver", "Encryption failed!");
            }
        }
    }
}
