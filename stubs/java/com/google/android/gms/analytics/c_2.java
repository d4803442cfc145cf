// Stand-in for Google Analytics' HitBuilders under its obfuscated names: a_2 = EventBuilder,
// c_3 = ScreenViewBuilder. They build the parameter map of one hit.
package com.google.android.gms.analytics;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class c_2 {

    private c_2() {
    }

    /**
     * EventBuilder.
     */
    public static final class a_2 {
        private final Map<String, String> params = new HashMap<>();

        public a_2() {
            params.put("&t", "event");
        }

        /**
         * setCategory.
         */
        public a_2 a(String category) {
            params.put("&ec", category);
            return this;
        }

        /**
         * setAction.
         */
        public a_2 b(String action) {
            params.put("&ea", action);
            return this;
        }

        /**
         * setLabel.
         */
        public a_2 c(String label) {
            params.put("&el", label);
            return this;
        }

        /**
         * setValue.
         */
        public a_2 a(long value) {
            params.put("&ev", Long.toString(value));
            return this;
        }

        /**
         * build.
         */
        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }

    /**
     * ScreenViewBuilder.
     */
    public static final class c_3 {
        private static final String[][] CAMPAIGN_PARAMS = {
                {"utm_source", "&cs"}, {"utm_medium", "&cm"}, {"utm_campaign", "&cn"},
                {"utm_term", "&ck"}, {"utm_content", "&cc"}, {"utm_id", "&ci"}, {"gclid", "&gclid"}};

        private final Map<String, String> params = new HashMap<>();

        public c_3() {
            params.put("&t", "screenview");
        }

        /**
         * setCampaignParamsFromUrl: takes the utm_ parameters (and gclid) of a URL or query string.
         */
        public c_3 d(String url) {
            String query = url.contains("?") ? url.substring(url.indexOf('?') + 1) : url;
            Uri uri = Uri.parse("http://localhost/?" + query);
            for (String[] param : CAMPAIGN_PARAMS) {
                String value = uri.getQueryParameter(param[0]);
                if (value != null) {
                    params.put(param[1], value);
                }
            }
            return this;
        }

        /**
         * build.
         */
        public Map<String, String> a() {
            return new HashMap<>(params);
        }
    }
}
