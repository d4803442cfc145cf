/*
 * Holds text codes for browse categories. Not every value matches its name: ARTIST holds
 * "ARTISTS", ALBUM holds "ALBUMS" and AUDIO holds "TRACK".
 */
package com.veltavex.beatz.net.dto;

public interface BrowseKind {
    String PLAYLISTS = "PLAYLISTS";
    String CHARTS = "CHARTS";
    String ARTIST = "ARTISTS";
    String ALBUM = "ALBUMS";
    String GENRES = "GENRES";
    String CONCERTS = "CONCERTS";
    String TRACKS = "TRACKS";
    String RADIOS = "RADIOS";
    String NEW_RELEASES = "NEW_RELEASES";
    String AUDIO = "TRACK";
}
