/*
 * Request body of max and offset longs, both zero unless set.
 */
package com.veltavex.beatz.net.dto.request;

public class NotificationListRequest {

    public long max;

    public long offset;

}
