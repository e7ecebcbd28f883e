/*
 * Builds SQLite column-definition fragments, each a column name followed by a type and optional
 * constraints, for use as the column strings when creating or altering tables.
 */
package com.welviro.oetouch.provider.column;

public class ColumnTypes {

    public static String textColumn(final String columnName) {
        return columnName + " TEXT";
    }

    public static String autoIncrementColumn(final String columnName) {
        return columnName + " INTEGER PRIMARY KEY AUTOINCREMENT";
    }

    public static String nullableIntegerColumn(final String columnName) {
        return integerColumn(columnName, true);
    }

    public static String notNullIntegerColumn(final String columnName) {
        return integerColumn(columnName, false);
    }

    /**
     * Not-null columns also get DEFAULT 0, so rows inserted without the column read 0; e.g.
     * ("age", false) gives "age INTEGER NOT NULL DEFAULT 0", while ("age", true) gives just "age
     * INTEGER".
     */
    public static String integerColumn(final String columnName, boolean nullable) {
        StringBuilder builder = new StringBuilder();
        builder.append(columnName).append(" INTEGER");
        if (!nullable) {
            builder.append(" NOT NULL DEFAULT 0");
        }
        return builder.toString();
    }

    public static String realColumn(final String columnName, boolean nullable) {
        StringBuilder builder = new StringBuilder();
        builder.append(columnName).append(" REAL");
        if (!nullable) {
            builder.append(" NOT NULL DEFAULT 0");
        }
        return builder.toString();
    }
}
