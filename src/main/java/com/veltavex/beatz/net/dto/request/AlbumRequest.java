/*
 * Request body carrying a playlist id with max and offset longs; fields never assigned stay zero.
 */
package com.veltavex.beatz.net.dto.request;

public class AlbumRequest {

    public long playlistId;
    public long max;
    public long offset;

}
