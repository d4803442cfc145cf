/*
 * Records bought songs as keys with the value true in a private preferences file; only the
 * presence of a key is ever checked, and removeSong or clear deletes keys.
 */
package com.veltavex.beatz;

import android.content.Context;
import android.content.SharedPreferences;

import com.veltavex.beatz.net.dto.model.Song;

/**
 * The songs the user has bought, by resourceCode. They are kept in the private "library"
 * preferences file, so they survive a restart; clear empties it when another user signs in.
 */
public class LibraryManager {
    private static LibraryManager instance;

    private LibraryManager() {
    }

    public static synchronized LibraryManager getInstance() {
        if (instance == null) {
            instance = new LibraryManager();
        }
        return instance;
    }

    /**
     * Looked up on every call; Android returns the same cached SharedPreferences object for a
     * given name.
     */
    private SharedPreferences getPreferences() {
        return BeatzApplication.getAppContext().getSharedPreferences("library", Context.MODE_PRIVATE);
    }

    public void addSong(Song song) {
        // apply() updates memory at once and writes to disk in the background, so containsSong
        // sees the change immediately.
        getPreferences().edit().putBoolean(song.resourceCode, true).apply();
    }

    public void removeSong(String resourceCode) {
        getPreferences().edit().remove(resourceCode).apply();
    }

    public void clear() {
        getPreferences().edit().clear().apply();
    }

    public boolean containsSong(String resourceCode) {
        return getPreferences().contains(resourceCode);
    }
}
