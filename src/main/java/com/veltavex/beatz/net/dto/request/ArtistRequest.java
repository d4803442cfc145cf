/*
 * Request body holding an artist id with max and offset longs, zero by default.
 */
package com.veltavex.beatz.net.dto.request;

public class ArtistRequest {

    public long artistId;
    public long max;
    public long offset;

}
