/*
 * Gson target for the app configuration reply: a preview length, several URLs, app-version info
 * and a table of audio settings per quality. Several Java field names differ from their JSON keys,
 * so renaming a field leaves parsing unchanged, while editing an annotation value changes what is
 * read.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;

public class ConfigResponse extends BaseResponse {

    /**
     * Refers to the inner ResponseStatus declared below, which shadows the package's top-level
     * class of the same name inside this file.
     */
    @SerializedName("responseStatus")
    public ResponseStatus responseStatus;

    @SerializedName("appversion")
    public AppInfo appInfo;

    /**
     * The key name gives the unit as seconds; the value reads as zero when absent.
     */
    @SerializedName("songPreviewDurationInSeconds")
    public int songPreviewDuration;

    @SerializedName("subscriptionUrl")
    public String subscriptionUrl;

    @SerializedName("uploadMusicUrl")
    public String uploadMusicUrl;

    @SerializedName("uploadMusicConfirmationMsg")
    public String uploadMusicMessage;

    @SerializedName("analyticsServerUrl")
    public String analyticsUrl;

    @SerializedName("headerEnrichmentUrl")
    public String headerEnrichmentUrl;

    @SerializedName("audioQualityConfiguration")
    public ConfigData audioConfig;


    /**
     * Holds four AudioConfig entries keyed auto, high, medium and low, plus a domain string read
     * from ssDomainName.
     */
    public static class ConfigData {

        @SerializedName("ssDomainName")
        public String domainName;

        @SerializedName("auto")
        public AudioConfig auto;

        @SerializedName("high")
        public AudioConfig high;

        @SerializedName("medium")
        public AudioConfig medium;

        @SerializedName("low")
        public AudioConfig low;
    }

    public static class AudioConfig {

        @SerializedName("abr")
        public String abr;

        @SerializedName("bitRate")
        public int bitRate;

        @SerializedName("codec")
        public String codec;

        @SerializedName("codecType")
        public String codecType;

        /**
         * The JSON key keeps its own spelling; only the Java name differs.
         */
        @SerializedName("fileExtention")
        public String fileExtension;

        @SerializedName("noOfChannels")
        public int numChannels;

        @SerializedName("samplingRate")
        public long samplingRate;

        @SerializedName("techReferenceId")
        public int techReferenceId;
    }


    public static class AppInfo {

        @SerializedName("latestAppVersion")
        public String latestAppVersion;

        @SerializedName("updateRequired")
        public int updateRequired;

        @SerializedName("updatePopupFrequency")
        public int updatePopupFrequency;

        @SerializedName("updateMessage")
        public String updateMessage;

        /**
         * Read from the cache key as an int.
         */
        @SerializedName("cache")
        public int cacheSize;

    }

    public class ResponseStatus {

        @SerializedName("statusCode")
        public String statusCode;

        @SerializedName("statusMessage")
        public String statusMessage;
    }
}
