/*
 * Wraps a list of maps from string keys to string values in one requests field. setRequests keeps
 * the list it is given rather than a copy, so later changes to that list show through here.
 */
package com.veltavex.beatz.net.dto.request;

import java.util.ArrayList;
import java.util.Map;

public class OfflineAnalyticsRequest {

    ArrayList<Map<String, String>> requests;

    public ArrayList<Map<String, String>> getRequests() {
        return requests;
    }

    public void setRequests(ArrayList<Map<String, String>> requests) {
        this.requests = requests;
    }
}
