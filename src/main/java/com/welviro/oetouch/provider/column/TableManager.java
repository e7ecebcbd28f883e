/*
 * Runs schema statements on the SQLiteDatabase given at construction, assembling CREATE TABLE,
 * DROP TABLE IF EXISTS and ALTER TABLE ADD COLUMN text from a table name and column-definition
 * strings and executing each with execSQL.
 */
package com.welviro.oetouch.provider.column;

import android.database.sqlite.SQLiteDatabase;

public class TableManager {

    private final SQLiteDatabase db;

    public TableManager(final SQLiteDatabase db) {
        this.db = db;
    }

    public void createTable(final String name, final String... columns) {
        final StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE ").append(name).append(" (");
        appendColumns(builder, columns);
        builder.append(")");

        db.execSQL(builder.toString());
    }

    public void dropTable(final String name) {
        final StringBuilder builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ").append(name);

        db.execSQL(builder.toString());
    }

    public void addColumn(final String tableName, final String column) {
        db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + column);
    }

    /**
     * Issues one ALTER TABLE per column because each statement adds a single column; columns are
     * added in argument order.
     */
    public void addColumns(final String tableName, final String... columns) {
        for (final String column : columns) {
            addColumn(tableName, column);
        }
    }

    /**
     * Joins columns with commas and no spaces; the flag is false only before the first column, so
     * ("a TEXT", "b INTEGER") yields "a TEXT,b INTEGER".
     */
    private void appendColumns(final StringBuilder builder, final String[] columns) {
        boolean first = false;
        for (final String column : columns) {
            if (first) {
                builder.append(',');
            }

            builder.append(column);
            first = true;
        }
    }
}
