/*
 * Gson target whose data block carries a list of Notification items and a separate totalCount.
 */
package com.veltavex.beatz.net.dto.response;

import com.google.gson.annotations.SerializedName;
import com.veltavex.beatz.net.dto.model.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationListResponse extends BaseResponse {

    @SerializedName("data")
    public NotificationData data;

    public static class NotificationData extends BaseData {

        @SerializedName("totalCount")
        public long totalCount;

        /**
         * Filled from the notifications key, not contentList; the empty list stays when that key
         * is absent.
         */
        @SerializedName("notifications")
        public List<Notification> contentList = new ArrayList<>();


    }

}
