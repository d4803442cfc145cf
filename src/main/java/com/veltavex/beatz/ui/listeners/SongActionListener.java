/*
 * Callbacks for per-song actions, each passing the song together with its list index.
 */
package com.veltavex.beatz.ui.listeners;

import com.veltavex.beatz.net.dto.model.Song;

public interface SongActionListener {
    void onSongPlay(int index, Song song);
    void onSongLikeClicked(int index, Song song);
    void onSongMoreClicked(int index, Song song);
    void onSongDeleted(int index, Song song);
}
