package com.veltavex.beatz.ui.listeners;

import com.veltavex.beatz.net.dto.model.Artist;

/**
 * Receives the tapped artist together with a login flag supplied by the caller.
 */
public interface ArtistSelectionListener {
    void onArtistClicked(Artist artist, boolean isLogin);
}
