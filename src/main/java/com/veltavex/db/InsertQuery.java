/*
 * Collects the columns of one row for DbManager.insert, which reads the table and the
 * ContentValues directly from this package.
 */
package com.veltavex.db;

import android.content.ContentValues;

/**
 * One row to insert into table. A null value is stored as NULL.
 */
public class InsertQuery {
    final String table;
    final ContentValues values = new ContentValues();

    public InsertQuery(String table) {
        this.table = table;
    }

    public void put(String column, String value) {
        // Putting the same column twice keeps only the last value.
        values.put(column, value);
    }

    public void put(String column, int value) {
        values.put(column, value);
    }
}
