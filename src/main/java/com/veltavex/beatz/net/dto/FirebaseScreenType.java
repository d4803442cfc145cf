/*
 * Holds upper-case text codes naming app screens: home, list and single-item screens for each
 * content type, plus update and subscribe. AUDIO and TRACK are separate codes.
 */
package com.veltavex.beatz.net.dto;

public interface FirebaseScreenType {

    String HOME = "HOME";
    String AUDIO = "AUDIO";
    String ALBUMS = "ALBUMS";
    String ALBUM = "ALBUM";
    String PLAYLIST = "PLAYLIST";
    String RADIO = "RADIO";
    String GENRES = "GENRES";
    String GENRE = "GENRE";
    String ARTISTS = "ARTISTS";
    String ARTIST = "ARTIST";
    String TRACK = "TRACK";
    String UPDATE = "UPDATE";
    String SUBSCRIBE = "SUBSCRIBE";
}
