/*
 * Queues offline analytics records in a local database table and reads them back as string maps.
 * saveRecord and flushRecords each hand their insert or delete to a new background thread.
 * getRecords runs a select through DownloadController's database with a RecordCursorReader that
 * fills the shared records list. Each record is a flat map keyed by column name; readRecord and
 * insertRecord use the same key set, so a column added to one must be added to the other.
 */
package com.veltavex.beatz;

import android.database.Cursor;

import com.veltavex.db.CursorCallback;
import com.veltavex.db.DeleteQuery;
import com.veltavex.db.InsertQuery;
import com.veltavex.beatz.download.DownloadController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OfflineAnalyticsStore {

    /**
     * Held in this static field once created, so every caller works on the same store and records
     * list.
     */
    private static OfflineAnalyticsStore instance;
    private final String tableName = "offline_analytics";
    /**
     * Replaced, never cleared, on each reload; callers get a reference to whichever list was
     * current when getRecords returned.
     */
    private ArrayList<Map<String, String>> records = new ArrayList<>();


    private OfflineAnalyticsStore() {
    }

    /**
     * Creates the store on the first call; later calls return that same object.
     */
    public static OfflineAnalyticsStore getInstance() {
        if(instance == null) {
            instance = new OfflineAnalyticsStore();
        }
        return  instance;
    }

    /****************************
     *  Database Access Methods *
     * **************************/

    private Map<String, String> readRecord(Cursor cursor) {
        // Copies the cursor's current row into a map keyed by column name; getColumnIndexOrThrow
        // throws IllegalArgumentException if any listed column is missing from the result.
        Map<String, String> record = new HashMap<>();

        record.put("country" , cursor.getString(cursor.getColumnIndexOrThrow("country")));
        record.put("operator" , cursor.getString(cursor.getColumnIndexOrThrow("operator")));
        record.put("mobileNumber" , cursor.getString(cursor.getColumnIndexOrThrow("mobileNumber")));
        record.put("resourceCode" , cursor.getString(cursor.getColumnIndexOrThrow("resourceCode")));
        record.put("cdrDate" , cursor.getString(cursor.getColumnIndexOrThrow("cdrDate")));
        record.put("cdrTime" , cursor.getString(cursor.getColumnIndexOrThrow("cdrTime")));
        record.put("category" , cursor.getString(cursor.getColumnIndexOrThrow("category")));
        record.put("subCategory" , cursor.getString(cursor.getColumnIndexOrThrow("subCategory")));
        record.put("duration" , cursor.getString(cursor.getColumnIndexOrThrow("duration")));
        record.put("service" , cursor.getString(cursor.getColumnIndexOrThrow("service")));
        record.put("useType" , cursor.getString(cursor.getColumnIndexOrThrow("useType")));
        record.put("fileFormat" , cursor.getString(cursor.getColumnIndexOrThrow("fileFormat")));
        record.put("contentDeliveryChannel" , cursor.getString(cursor.getColumnIndexOrThrow("contentDeliveryChannel")));
        record.put("commercialModelType" , cursor.getString(cursor.getColumnIndexOrThrow("commercialModelType")));
        record.put("subsciptionFrequency" , cursor.getString(cursor.getColumnIndexOrThrow("subsciptionFrequency")));
        record.put("distributionChannelType" , cursor.getString(cursor.getColumnIndexOrThrow("distributionChannelType")));
        record.put("customerId" , cursor.getString(cursor.getColumnIndexOrThrow("customerId")));
        record.put("songDownloadDate" , cursor.getString(cursor.getColumnIndexOrThrow("songDownloadDate")));
        record.put("songDownloadTime" , cursor.getString(cursor.getColumnIndexOrThrow("songDownloadTime")));
        record.put("operatingSystem" , cursor.getString(cursor.getColumnIndexOrThrow("operatingSystem")));
        record.put("sourceOfStream" , cursor.getString(cursor.getColumnIndexOrThrow("sourceOfStream")));
        record.put("sourceURI" , cursor.getString(cursor.getColumnIndexOrThrow("sourceURI")));
        record.put("trackURL" , cursor.getString(cursor.getColumnIndexOrThrow("trackURL")));
        record.put("artistId" , cursor.getString(cursor.getColumnIndexOrThrow("artistId")));
        record.put("appVersion" , cursor.getString(cursor.getColumnIndexOrThrow("appVersion")));
        record.put("contentType" , cursor.getString(cursor.getColumnIndexOrThrow("contentType")));
        record.put("campaignId" , cursor.getString(cursor.getColumnIndexOrThrow("campaignId")));
        record.put("deviceId" , cursor.getString(cursor.getColumnIndexOrThrow("deviceId")));
        record.put("estimatedMinutesWatched" , cursor.getString(cursor.getColumnIndexOrThrow("estimatedMinutesWatched")));
        record.put("imgSize" , cursor.getString(cursor.getColumnIndexOrThrow("imgSize")));
        record.put("model" , cursor.getString(cursor.getColumnIndexOrThrow("model")));
        record.put("modelName" , cursor.getString(cursor.getColumnIndexOrThrow("modelName")));
        record.put("modelVersion" , cursor.getString(cursor.getColumnIndexOrThrow("modelVersion")));
        record.put("network" , cursor.getString(cursor.getColumnIndexOrThrow("network")));
        record.put("OS" , cursor.getString(cursor.getColumnIndexOrThrow("OS")));
        record.put("osVersion" , cursor.getString(cursor.getColumnIndexOrThrow("osVersion")));
        record.put("profileType" , cursor.getString(cursor.getColumnIndexOrThrow("profileType")));
        record.put("quality" , cursor.getString(cursor.getColumnIndexOrThrow("quality")));
        record.put("resolution" , cursor.getString(cursor.getColumnIndexOrThrow("resolution")));
        record.put("source" , cursor.getString(cursor.getColumnIndexOrThrow("source")));
        record.put("totalDurationInSeconds" , cursor.getString(cursor.getColumnIndexOrThrow("totalDurationInSeconds")));
        record.put("userId" , cursor.getString(cursor.getColumnIndexOrThrow("userId")));
        record.put("videoSource" , cursor.getString(cursor.getColumnIndexOrThrow("videoSource")));

        return record;
    }

    private void insertRecord(Map<String , String> record) {
        // Keys missing from the map come back from get as null and are passed to put unchanged.
        InsertQuery insertQuery = new InsertQuery(tableName);

        insertQuery.put("country" , record.get("country"));
        insertQuery.put("operator" , record.get("operator"));
        insertQuery.put("mobileNumber" , record.get("mobileNumber"));
        insertQuery.put("resourceCode" , record.get("resourceCode"));
        insertQuery.put("cdrDate" , record.get("cdrDate"));
        insertQuery.put("cdrTime" , record.get("cdrTime"));
        insertQuery.put("category" , record.get("category"));
        insertQuery.put("subCategory" , record.get("subCategory"));
        insertQuery.put("duration" , record.get("duration"));
        insertQuery.put("service" , record.get("service"));
        insertQuery.put("useType" , record.get("useType"));
        insertQuery.put("fileFormat" , record.get("fileFormat"));
        insertQuery.put("contentDeliveryChannel" , record.get("contentDeliveryChannel"));
        insertQuery.put("commercialModelType" , record.get("commercialModelType"));
        insertQuery.put("subsciptionFrequency" , record.get("subsciptionFrequency"));
        insertQuery.put("distributionChannelType" , record.get("distributionChannelType"));
        insertQuery.put("customerId" , record.get("customerId"));
        insertQuery.put("songDownloadDate" , record.get("songDownloadDate"));
        insertQuery.put("songDownloadTime" , record.get("songDownloadTime"));
        insertQuery.put("operatingSystem" , record.get("operatingSystem"));
        insertQuery.put("sourceOfStream" , record.get("sourceOfStream"));
        insertQuery.put("sourceURI" , record.get("sourceURI"));
        insertQuery.put("trackURL" , record.get("trackURL"));
        insertQuery.put("artistId" , record.get("artistId"));
        insertQuery.put("appVersion" , record.get("appVersion"));
        insertQuery.put("contentType" , record.get("contentType"));
        insertQuery.put("campaignId" , record.get("campaignId"));
        insertQuery.put("deviceId" , record.get("deviceId"));
        insertQuery.put("estimatedMinutesWatched" , record.get("estimatedMinutesWatched"));
        insertQuery.put("imgSize" , record.get("imgSize"));
        insertQuery.put("model" , record.get("model"));
        insertQuery.put("modelName" , record.get("modelName"));
        insertQuery.put("modelVersion" , record.get("modelVersion"));
        insertQuery.put("network" , record.get("network"));
        insertQuery.put("OS" , record.get("OS"));
        insertQuery.put("osVersion" , record.get("osVersion"));
        insertQuery.put("profileType" , record.get("profileType"));
        insertQuery.put("quality" , record.get("quality"));
        insertQuery.put("resolution" , record.get("resolution"));
        insertQuery.put("source" , record.get("source"));
        insertQuery.put("totalDurationInSeconds" , record.get("totalDurationInSeconds"));
        insertQuery.put("userId" , record.get("userId"));
        insertQuery.put("videoSource" , record.get("videoSource"));

        // Runs on whatever thread calls insertRecord, which is the new thread started by
        // saveRecord.
        DownloadController.getInstance().getDatabase().insert(insertQuery);
    }

    private void reloadRecords() {
        // A new list, so one that an earlier getRecords returned stays as it was.
        records = new ArrayList<>();
        // RecordCursorReader assigns its filled list to records; getRecords returns that list only
        // if the callback has run by the time query returns.
        DownloadController.getInstance().getDatabase().query("select * from " + tableName, new RecordCursorReader());
    }

    /*****************
     *  Public APIs  *
     * ***************/

    public void saveRecord(final Map<String, String> record) {
        // Each call starts its own thread and returns at once, so a getRecords right after may not
        // include the row yet, and two saves can land in either order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                insertRecord(record);
            }
        }).start();
    }

    public void flushRecords() {
        // Also asynchronous, so there is no set order between this delete and saves or reads
        // started around the same time.
        new Thread(new Runnable() {

            @Override
            public void run() {
                DeleteQuery deleteQuery = new DeleteQuery(tableName, null);
                DownloadController.getInstance().getDatabase().delete(deleteQuery);
            }
        }).start();
    }

    /**
     * Rereads the table on each call and returns a new list, so edits to an earlier returned list
     * are neither stored nor seen again.
     */
    public ArrayList<Map<String, String>> getRecords() {
        reloadRecords();
        return records;
    }

    private class RecordCursorReader implements CursorCallback {

        @Override
        public void onCursor(Cursor cursor) {
            // A fresh list, so a second callback does not append to rows already read; a null or
            // empty cursor leaves it empty.
            records = new ArrayList<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Map<String,String> record = readRecord(cursor);

                    // Rows are added in the order the query returns them.
                    records.add(record);
                } while (cursor.moveToNext());
                cursor.close();
            }
        }
    }
}
