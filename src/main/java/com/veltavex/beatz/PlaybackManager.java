/*
 * Holds the last song list MusicProvider was given, which its updateQueue stores on every rebuild;
 * callers only ever get copies of it.
 */
package com.veltavex.beatz;

import com.veltavex.beatz.net.dto.model.Song;

import java.util.ArrayList;

/**
 * Keeps the last play queue in a list of its own, so that it can be handed back to PlayQueue
 * (which clears its list before copying) when the player reconnects.
 */
public class PlaybackManager {

    private static PlaybackManager instance = null;

    private final ArrayList<Song> queue = new ArrayList<>();

    private PlaybackManager() {
    }

    public static PlaybackManager getInstance() {
        if (instance == null) {
            instance = new PlaybackManager();
        }
        return instance;
    }

    /**
     * Returns a copy of the last queue.
     */
    public ArrayList<Song> getQueue() {
        // A copy, so a caller that edits or clears the list leaves the kept queue intact.
        return new ArrayList<>(queue);
    }

    /**
     * Empties the queue when songs is null.
     */
    public void setQueue(ArrayList<Song> songs) {
        queue.clear();
        if (songs != null) {
            // The songs are copied into the kept list, so later changes to the caller's list don't
            // reach it.
            queue.addAll(songs);
        }
    }

    /**
     * Replaces the queued song with the same id by song.
     */
    public void updateSong(Song song) {
        // indexOf uses Song.equals; a song not in the queue is ignored, and only the first match
        // is replaced.
        int index = queue.indexOf(song);
        if (index >= 0) {
            queue.set(index, song);
        }
    }
}
