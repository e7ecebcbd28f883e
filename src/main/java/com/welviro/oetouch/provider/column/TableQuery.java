/*
 * Describes a single-table SQLite operation with setTable and an optional where, then runs it as a
 * query, update or delete on the database passed in.
 */
package com.welviro.oetouch.provider.column;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * One table and an optional selection, run as a query, update or delete. The selection's values
 * stay parameters.
 */
public class TableQuery {

    private String table;
    private String selection;
    private String[] selectionArgs;

    public TableQuery setTable(String table) {
        this.table = table;
        return this;
    }

    /**
     * Each ? in selection takes the matching selectionArgs value in order; null for both covers
     * every row, so delete then empties the table.
     */
    public TableQuery where(String selection, String[] selectionArgs) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        return this;
    }

    /**
     * Grouping and having are always null; a null projection returns all columns.
     */
    public Cursor query(SQLiteDatabase db, String[] projection, String sortOrder) {
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    public int update(SQLiteDatabase db, ContentValues values) {
        return db.update(table, values, selection, selectionArgs);
    }

    public int delete(SQLiteDatabase db) {
        return db.delete(table, selection, selectionArgs);
    }
}
