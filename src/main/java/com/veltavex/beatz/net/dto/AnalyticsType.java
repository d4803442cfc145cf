/*
 * Holds the fixed text tags for user actions such as playing, skipping, pausing, liking,
 * following, downloading, queue changes and sharing. Each constant's value is the same text as its
 * own name.
 */
package com.veltavex.beatz.net.dto;

public interface AnalyticsType {

    String PLAY = "PLAY";
    String PLAY_DONE = "PLAY_DONE";
    String ESTIMATED_MINUTES = "ESTIMATED_MINUTES";
    String NEXT = "NEXT";
    String PREVIOUS = "PREVIOUS";
    String PAUSE = "PAUSE";
    String LIKE = "LIKE";
    String UNLIKE = "UNLIKE";
    String FOLLOW = "FOLLOW";
    String UNFOLLOW = "UNFOLLOW";
    String DOWNLOAD = "DOWNLOAD";
    String ADD_TO_QUEUE = "ADD_TO_QUEUE";
    String DELETE = "DELETE";
    String SHARE = "SHARE";
    String REMOVE_FROM_QUEUE = "REMOVE_FROM_QUEUE";
    String SKIZA = "SKIZA";
    String MY_SKIZA = "MY_SKIZA";
}
