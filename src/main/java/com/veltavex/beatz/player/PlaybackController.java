/*
 * Declares the contract of a player: transport controls, resume position, current media id, and
 * state and position queries. A nested listener receives completion, state changes and error
 * messages.
 */
package com.veltavex.beatz.player;

import android.support.v4.media.session.MediaSessionCompat;

public interface PlaybackController {

    // PLAYER CONTROL METHODS

    void setListener(PlaybackListener listener);

    void seekTo(int position);

    void play(MediaSessionCompat.QueueItem track);

    void pause();

    void setState(int state);

    void start();

    void stop(boolean notifyListeners);

    void setResumePosition(int position);

    void setCurrentMediaId(String mediaId);

    int getState();

    int getCurrentPosition();

    boolean isPrepared();

    String getCurrentMediaId();

    boolean isPlaying();

    /**
     * Receives completion, playback state changes and error messages from the player.
     */
    public interface PlaybackListener {
        void onComplete();

        void onStateChanged(int state);

        void onError(String error);
    }
}
