/*
 * Request body for an id, type and numeric user id, whose q starts as "remove" unless overwritten.
 */
package com.veltavex.beatz.net.dto.request;

public class SongLikeRequest {

    public long id;
    public String type;
    public long userId;
    public String artistIdList = "";
    public String q = "remove";
}
