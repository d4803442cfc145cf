/*
 * Holds lower-case singular codes for content kinds; CHARTS holds "chart" and CONCERTS holds
 * "concert".
 */
package com.veltavex.beatz.net.dto;

public interface HomeDataKind {

    String HOME = "home";
    String CHARTS = "chart";
    String PLAYLIST = "playlist";
    String ARTIST = "artist";
    String ALBUM = "album";
    String GENRE = "genre";
    String CONCERTS = "concert";
    String RADIO = "radio";
    String AUDIO = "audio";
}
