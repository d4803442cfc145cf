/*
 * Holds the network layer's fixed settings: feature switches, base and page URLs, and a set
 * MSISDN. Interface fields are implicitly public, static and final, so callers read them as
 * constants.
 */
package com.veltavex.beatz.net;

public interface BaseAPI {

    boolean IS_LOGIN_REQUIRED = true;

    boolean LOG_ENABLED = false;

    String APP_BASE_URL = "https://api.example/service/rest/50001/";
    String V1 = "v1/";
    String REST = "rest/";
    String SAFARICOM_LIVE_BASE_URL = "http://portal.example";
    /**
     * Several page URLs are built by appending a path to the live portal base, so changing that
     * base moves all of them.
     */
    String BILLING_PLANS_BASE_URL = SAFARICOM_LIVE_BASE_URL + "/get-premium";
    String SAFARI_COM_ANALYTICS = "https://analytics.example:8080/analytics/";

    String SEARCH_BASE_URL = "http://api.example/service/rest/50001/";
    String SAFARICOM_BASE_URL = "https://billing.example:8080/Billing/";
    String OFFLINE_DOWNLOAD_URL = "http://cms.example/service/rest/50001/";
    /**
     * These are format strings. ABR_SONG_URL fills one %s and RTSP_SONG_URL fills two, and both
     * end in a colon before whatever the caller appends.
     */
    String ABR_SONG_URL = "http://%s/aodbeatz/_definst_/smil:";
    String RTSP_SONG_URL = "rtsp://%s/aodbeatz/_definst_/%s:";

    // base path of header enrichment API
    String HEADER_ENRICHMENT_URL = "http://header.example/";

    String TERMS_OF_USE_URL = SAFARICOM_LIVE_BASE_URL + "/app/terms";
    String PRIVACY_URL = SAFARICOM_LIVE_BASE_URL + "/app/privacy";
    String FAQ_URL = SAFARICOM_LIVE_BASE_URL + "/app/faqs";
    String ABOUT_US_URL = SAFARICOM_LIVE_BASE_URL + "/app/about";
    String CONTACT_US_URL = SAFARICOM_LIVE_BASE_URL + "/app/contactus";
    String TWITTER_LINK = "https://twitter.com/ExampleCo";
    String FACEBOOK_LINK = "https://www.facebook.com/ExampleCo/";
    String INSTAGRAM_LINK = "https://www.instagram.com/exampleco/";

    String MSISDN = "000000000000";

    // Set to true to use the above MSISDN
    boolean IS_MSISDN_HARDCODED = false;

    // For sharing songs
    String SHARE_URL_DOMAIN = "http://share.example";
    String SUBSCRIPTION_PATH_SUFFIX = "/get-premium";

}
