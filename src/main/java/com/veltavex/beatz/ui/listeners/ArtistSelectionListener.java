package com.veltavex.beatz.ui.listeners;

import com.veltavex.beatz.net.dto.model.Artist;

/**
 * Receives an artist whose follow button was tapped together with the follow state asked for.
 */
public interface ArtistSelectionListener {
    void onArtistFollowChanged(Artist artist, boolean isFollowed);
}
