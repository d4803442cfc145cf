/*
 * Request body with an id, type and user id string, whose q starts as "remove" until the caller
 * overwrites it.
 */
package com.veltavex.beatz.net.dto.request;

public class ArtistFollowRequest {

    public long id;
    public String type;
    public String userid;
    public String q = "remove";
    public long artistId;

}
