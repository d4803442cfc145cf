/*
 * Gathers the columns to change, plus a filter, for DbManager.update, which reads these
 * package-private fields directly; columns that are never put are left as they are.
 */
package com.veltavex.db;

import android.content.ContentValues;

/**
 * New values for the rows of table that match where (a SQL condition; null matches every row).
 */
public class UpdateQuery {
    final String table;
    final String where;
    final ContentValues values = new ContentValues();

    public UpdateQuery(String table, String where) {
        this.table = table;
        this.where = where;
    }

    public void put(String column, String value) {
        values.put(column, value);
    }

    public void put(String column, int value) {
        // Stored as an integer, which suits the INTEGER downloadStatus column; a repeated column
        // keeps the value of the last put.
        values.put(column, value);
    }
}
