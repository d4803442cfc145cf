/*
 * Callbacks for song and album actions: queueing one song or a whole list, playing from a
 * position, opening an album with its songs, and opening a song's menu or selecting it.
 */
package com.veltavex.beatz.ui.listeners;

import com.veltavex.beatz.net.dto.model.Album;
import com.veltavex.beatz.net.dto.model.Song;

import java.util.ArrayList;

public interface MediaItemListener {
    void onAddAllToQueue(ArrayList<Object> songs);
    void onSongsPositionClicked(ArrayList<Object> songs, int position);
    void onAlbumClicked(Album album, ArrayList<Object> songs);
    void onAddToQueue(Song song);
    void onSongMenuClicked(Song song);
    void onSongSelected(Song song);
}
