/*
 * Request body with an artist id, max and offset, the same shape as AlbumListRequest.
 */
package com.veltavex.beatz.net.dto.request;

public class ArtistListRequest {

    public long artistId;

    public long max;

    public long offset;

}
