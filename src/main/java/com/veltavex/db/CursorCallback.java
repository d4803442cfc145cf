/*
 * Callback through which DbManager.query lends out a cursor; the cursor is closed as soon as
 * onCursor returns.
 */
package com.veltavex.db;

import android.database.Cursor;

/**
 * Receives the result of DbManager.query before query returns.
 */
public interface CursorCallback {
    void onCursor(Cursor cursor);
}
