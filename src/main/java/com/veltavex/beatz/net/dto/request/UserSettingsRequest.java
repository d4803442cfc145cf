package com.veltavex.beatz.net.dto.request;

public class UserSettingsRequest {

    public long userId;

    public String language;

    public String streamingQuality;

    /**
     * Defaults to false, so an unset flag reads as disabled.
     */
    public boolean notificationEnabled;

}
