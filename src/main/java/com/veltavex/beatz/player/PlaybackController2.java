/*
 * Session commands arrive at MediaSessionCallback, which moves the queue position through
 * MetadataProvider and drives the PlaybackController. The playback calls back through
 * PlaybackListener, registered in the constructor, and each event becomes a PlaybackStateCompat
 * handed to the service through PlaybackCallback. Skips and the end of a song follow one order:
 * report the finished song, change the current item, then publish its metadata. Whether a song may
 * play in full depends on the subscription or on the song having been bought.
 */
package com.veltavex.beatz.player;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.veltavex.beatz.BeatzApplication;
import com.veltavex.beatz.net.dto.model.Song;
import com.veltavex.beatz.player.provider.MusicProvider;
import com.veltavex.beatz.util.AppActions;
import com.veltavex.beatz.util.MediaIdHelper;

/**
 * Manages playback: takes the session's transport controls to the playback and MetadataProvider,
 * and the playback's state back to the session through PlaybackCallback.
 */
public class PlaybackController2 implements PlaybackController.PlaybackListener {

    private final PlaybackCallback serviceCallback;
    private final MetadataProvider queueManager;
    private final PlaybackController playback;
    private final MediaSessionCompat.Callback callback = new MediaSessionCallback();

    public PlaybackController2(PlaybackCallback serviceCallback, Resources resources, MusicProvider musicProvider,
                               MetadataProvider queueManager, PlaybackController playback) {
        this.serviceCallback = serviceCallback;
        this.queueManager = queueManager;
        this.playback = playback;
        // From here on, the playback's completion, state and error events come to this object.
        playback.setListener(this);
    }

    public PlaybackController getPlayback() {
        return playback;
    }

    public MediaSessionCompat.Callback getCallback() {
        return callback;
    }

    /**
     * Plays the current queue item.
     */
    public void play() {
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentMusic();
        if (currentMusic != null) {
            // The service is restarted before playback begins; with no current item, neither
            // happens.
            serviceCallback.restartService();
            playback.play(currentMusic);
        }
    }

    public void pause() {
        // An unprepared playback is not paused, so the service is not told of a pause that did not
        // happen.
        if (playback.isPrepared()) {
            playback.pause();
            serviceCallback.onPlaybackPaused();
        }
    }

    /**
     * Stops playback, with withError as the error message when it is not null.
     */
    public void stop(String withError) {
        // The playback is stopped and the service told before the state is published, so the
        // published state reflects the stopped playback, or STATE_ERROR when withError is given.
        playback.stop(true);
        serviceCallback.onPlaybackStopped();
        updatePlaybackState(withError);
    }

    public void stopPlayback() {
        stop(null);
    }

    /**
     * Subscribers, and non-subscribers on a song they bought, hear the whole song.
     */
    public boolean isFullPlaybackAllowed() {
        Context context = BeatzApplication.getAppContext();
        if (AppActions.isSubscribed(context)) {
            return true;
        }
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentMusic();
        // The queue item's id is stripped to its value part and looked up in PlayQueue; with no
        // current item, or no matching song, the result is false.
        Song song = currentMusic == null ? null : PlayQueue.getInstance().findByRandomMediaId(
                MediaIdHelper.getMediaIdValue(currentMusic.getDescription().getMediaId()));
        return song != null && AppActions.containsSong(song);
    }

    /**
     * Sends the playback's state to the session; a non-null error gives STATE_ERROR.
     */
    public void updatePlaybackState(String error) {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder()
                .setActions(getAvailableActions());
        int state = playback.getState();
        if (error != null) {
            stateBuilder.setErrorMessage(error);
            state = PlaybackStateCompat.STATE_ERROR;
        }
        // Speed 1.0 and the elapsed-realtime stamp let the session extrapolate the position while
        // playing.
        stateBuilder.setState(state, playback.getCurrentPosition(), 1.0f, SystemClock.elapsedRealtime());
        MediaSessionCompat.QueueItem currentMusic = queueManager.getCurrentMusic();
        if (currentMusic != null) {
            // The queue id is the position MusicProvider assigned to the item when it built the
            // queue.
            stateBuilder.setActiveQueueItemId(currentMusic.getQueueId());
        }
        serviceCallback.applyPlaybackState(stateBuilder.build());
        // Only the playing and paused states refresh the notification; any other state leaves it
        // as it is.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_PAUSED) {
            serviceCallback.refreshNotification();
        }
    }

    private long getAvailableActions() {
        long actions = PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
                | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        // Exactly one of PAUSE and PLAY is offered, chosen by whether the playback is prepared.
        return actions | (playback.isPrepared() ? PlaybackStateCompat.ACTION_PAUSE : PlaybackStateCompat.ACTION_PLAY);
    }

    /**
     * Reports the song that was playing, with its position, before moving on.
     */
    private void reportPlayDone() {
        // Called before the current item changes, so both the published state and the report still
        // concern the song that has just played.
        updatePlaybackState(null);
        serviceCallback.reportPlayDone();
    }

    /**
     * Plays the item amount places on; returns false when there is none.
     */
    private boolean skip(int amount) {
        int index = queueManager.getSkipIndex(amount);
        if (index < 0) {
            return false;
        }
        // The report must come before setCurrentIndex, whose listener starts the next song;
        // updateMetadata then publishes that song's details.
        reportPlayDone();
        queueManager.setCurrentIndex(index);
        queueManager.updateMetadata();
        return true;
    }

    /**
     * Goes on to the next item, or stops at the end of the queue.
     */
    @Override
    public void onComplete() {
        // With repeat on, getSkipIndex wraps round and this never stops; otherwise the last song
        // ends in a report and a stop with no error.
        if (!skip(1)) {
            reportPlayDone();
            stop(null);
        }
    }

    @Override
    public void onStateChanged(int state) {
        updatePlaybackState(null);
    }

    @Override
    public void onError(String error) {
        updatePlaybackState(error);
    }

    private class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            queueManager.setQueueFromMusic(mediaId);
            queueManager.updateMetadata();
            play();
        }

        /**
         * Loads the item's metadata and leaves the playback paused.
         */
        @Override
        public void onPrepareFromMediaId(String mediaId, Bundle extras) {
            queueManager.setQueueFromMusic(mediaId);
            queueManager.updateMetadata();
            // Pauses instead of calling play(), so the chosen item becomes current but is not
            // started.
            playback.pause();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop(null);
        }

        @Override
        public void onSkipToNext() {
            // The result is ignored: at the end of the queue without repeat, nothing happens.
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onSeekTo(long position) {
            playback.seekTo((int) position);
        }
    }

    /**
     * The hooks the controller needs from its owner: reporting finished songs, publishing state,
     * keeping the service running and keeping the notification current.
     */
    public interface PlaybackCallback {
        void reportPlayDone();

        void applyPlaybackState(PlaybackStateCompat playbackState);

        void restartService();

        void onPlaybackPaused();

        void onPlaybackStopped();

        void refreshNotification();
    }
}
