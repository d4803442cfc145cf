/*
 * Request body with four id filters plus max and offset, each zero when unset.
 */
package com.veltavex.beatz.net.dto.request;

public class SongListRequest {

    public long artistId;

    public long genreId;

    public long playlistId;

    public long moodId;

    public long max;

    public long offset;

}
