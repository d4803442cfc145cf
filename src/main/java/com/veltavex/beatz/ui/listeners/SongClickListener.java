/*
 * One-method callback that receives the song that was clicked.
 */
package com.veltavex.beatz.ui.listeners;

import com.veltavex.beatz.net.dto.model.Song;

public interface SongClickListener {
    void onSongClicked(Song song);
}
