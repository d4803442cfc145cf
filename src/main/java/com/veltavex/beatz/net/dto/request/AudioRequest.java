/*
 * Request body wrapping a single long id, which stays zero if never assigned.
 */
package com.veltavex.beatz.net.dto.request;

public class AudioRequest {
    public long id;
}
