/*
 * Holds text codes for layout sections in mixed styles: underscore lower-case for layouts and
 * downloads, camelCase for liked audios and followed artists.
 */
package com.veltavex.beatz.net.dto;

public interface HomeDataType {

    String CAROUSEL = "carousel";
    String TILES = "tiles";
    String HORIZONTAL_TILES = "horizontal_tiles";
    String LIKED_AUDIO = "likedAudios";
    String FOLLOWED_ARTIST = "followedArtists";
    String LATEST_DOWNLOADS = "latest_downloads";
}
