package com.veltavex.beatz.net.dto.request;

public class UserSettingsRequest {

    public long userId;

    public String language;

    public String streamingQuality;

    /**
     * Null (left out of the request) unless set, so a quality change leaves notifications as they are.
     */
    public Boolean notificationEnabled;

}
