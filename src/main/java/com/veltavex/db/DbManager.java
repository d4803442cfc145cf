/*
 * Owns the app's single SQLite file and its schema, and runs the small query objects of this
 * package. InsertQuery, UpdateQuery and DeleteQuery each carry a table, their values and a raw
 * where string, and query hands a read cursor to a CursorCallback. getWritableDatabase and
 * getReadableDatabase open the file on first use, and when the file is new they create both tables
 * through onCreate. Results come straight back from SQLiteDatabase, so callers must check for -1
 * or a row count themselves.
 */
package com.veltavex.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: the download_songs table of SongDownloadManager and the
 * offline_analytics table of OfflineAnalyticsStore. Every call runs on the caller's thread.
 */
public class DbManager extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "downloads.db";
    /**
     * SQLiteOpenHelper runs onCreate only when the file is first created, and calls onUpgrade only
     * when this number is higher than the version stored in the file.
     */
    private static final int DATABASE_VERSION = 1;

    public DbManager(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Numbers and booleans are kept as text, as the readers parse them; downloadStatus is an int.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Apart from the id key and the INTEGER downloadStatus, every column is TEXT. Ordering and
        // comparisons on those columns are textual, so "10" sorts before "9".
        db.execSQL("CREATE TABLE download_songs (id INTEGER PRIMARY KEY AUTOINCREMENT, contentId TEXT, "
                + "playCount TEXT, isSubscribed TEXT, isLiked TEXT, title TEXT, likeCount TEXT, skizaId TEXT, "
                + "hlsURL TEXT, m3u8URL TEXT, mp3URL TEXT, imageUrl TEXT, kind TEXT, shareUrl TEXT, "
                + "shareCount TEXT, duration TEXT, carouselImageUrl TEXT, description TEXT, artistIdList TEXT, "
                + "albumIdList TEXT, albums TEXT, artists TEXT, shouldShowCount TEXT, isSkizaList TEXT, "
                + "downloadReferenceId TEXT, filePath TEXT, downloadStatus INTEGER, artistDescription TEXT, "
                + "resourceCode TEXT, downloadDate TEXT, downloadTime TEXT, sourceUrl TEXT, sourceOfStream TEXT)");
        // This table has no declared key, so rows are told apart only by their rowid or their
        // column values, and identical records can be stored.
        db.execSQL("CREATE TABLE offline_analytics (country TEXT, operator TEXT, mobileNumber TEXT, "
                + "resourceCode TEXT, cdrDate TEXT, cdrTime TEXT, category TEXT, subCategory TEXT, duration TEXT, "
                + "service TEXT, useType TEXT, fileFormat TEXT, contentDeliveryChannel TEXT, "
                + "commercialModelType TEXT, subsciptionFrequency TEXT, distributionChannelType TEXT, "
                + "customerId TEXT, songDownloadDate TEXT, songDownloadTime TEXT, operatingSystem TEXT, "
                + "sourceOfStream TEXT, sourceURI TEXT, trackURL TEXT, artistId TEXT, appVersion TEXT, "
                + "contentType TEXT, campaignId TEXT, deviceId TEXT, estimatedMinutesWatched TEXT, imgSize TEXT, "
                + "model TEXT, modelName TEXT, modelVersion TEXT, network TEXT, OS TEXT, osVersion TEXT, "
                + "profileType TEXT, quality TEXT, resolution TEXT, source TEXT, totalDurationInSeconds TEXT, "
                + "userId TEXT, videoSource TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row id, or -1 when the row could not be inserted.
     */
    public long insert(InsertQuery query) {
        // Column names in the ContentValues must match the CREATE statements.
        // SQLiteDatabase.insert logs an error and returns -1 on a constraint or unknown-column
        // failure instead of throwing.
        return getWritableDatabase().insert(query.table, null, query.values);
    }

    /**
     * Returns the number of rows changed.
     */
    public int update(UpdateQuery query) {
        // where is passed as raw SQL with no bind arguments, so the caller must quote any string
        // literal in it; a null where changes every row in the table.
        return getWritableDatabase().update(query.table, query.values, query.where, null);
    }

    /**
     * Returns the number of rows deleted.
     */
    public int delete(DeleteQuery query) {
        // Uses the same raw where string as update; null deletes every row and returns how many
        // there were.
        return getWritableDatabase().delete(query.table, query.where, null);
    }

    /**
     * Runs sql and hands the cursor to callback before returning; the cursor is closed afterwards.
     */
    public void query(String sql, CursorCallback callback) {
        // The cursor is usable only inside onCursor; a callback that keeps it and reads it later
        // finds it closed.
        Cursor cursor = getReadableDatabase().rawQuery(sql, null);
        try {
            callback.onCursor(cursor);
        } finally {
            // Runs even when the callback throws, so the exception propagates with the cursor
            // already closed.
            cursor.close();
        }
    }
}
