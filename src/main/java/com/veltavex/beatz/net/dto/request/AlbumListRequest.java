/*
 * Request body carrying an artist id plus max and offset longs, each zero when unset.
 */
package com.veltavex.beatz.net.dto.request;

public class AlbumListRequest {

    public long artistId;

    public long max;

    public long offset;

}
