/*
 * Request body with just max and offset longs and no id filter.
 */
package com.veltavex.beatz.net.dto.request;

public class GenreListRequest {

    public long max;

    public long offset;

}
