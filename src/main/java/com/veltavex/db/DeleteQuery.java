/*
 * Immutable pair of a table and a condition for DbManager.delete, which reads these
 * package-private fields directly.
 */
package com.veltavex.db;

/**
 * Deletes the rows of table that match where (a SQL condition; null deletes every row).
 */
public class DeleteQuery {
    final String table;
    final String where;

    public DeleteQuery(String table, String where) {
        this.table = table;
        this.where = where;
    }
}
