/*
 * Lets a screen show progress while a like request runs, then show the server's result.
 */
package com.veltavex.beatz;

import com.veltavex.beatz.net.dto.model.Song;

/**
 * Told when a like request starts and when it has finished; likedSong.isLiked is then the state
 * the server holds.
 */
public interface LikeCallback {
    void onLikeStarted();

    void onLikeFinished(Song likedSong);
}
