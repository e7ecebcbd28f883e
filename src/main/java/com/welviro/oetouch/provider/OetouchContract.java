/*
 * Holds the public URIs for the tables served by OETContentProvider: a base URI on the provider
 * authority, one table URI per nested class, and helpers that append or read a row id. The table
 * path names must match the paths in that provider's UriMatcher.
 */
package com.welviro.oetouch.provider;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public class OetouchContract {

    public static final Uri contentUri = Uri.parse("content://com.johnstonesupply.oetouch.provider.contentProvider");

    private static Uri buildTableUri(String tableName) {
        return contentUri.buildUpon().appendPath(tableName).build();
    }

    public static class CartItems implements BaseColumns {
        public static final Uri CONTENT_URI = buildTableUri("cart_items");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

    }

    public static class SessionSettings implements BaseColumns {
        public static final Uri CONTENT_URI = buildTableUri("session_settings");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        /**
         * ContentUris.parseId reads the last path segment as a long, so the uri should end in a
         * numeric id, such as one from buildItemUri.
         */
        public static long parseItemId(Uri uri) {
            return ContentUris.parseId(uri);
        }

    }

    public static class Photos implements BaseColumns {
        public static final Uri contentUri = buildTableUri("photos");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }

        public static long parseItemId(Uri uri) {
            return ContentUris.parseId(uri);
        }
    }

    public static class OrderAddl implements BaseColumns {
        public static final Uri contentUri = buildTableUri("order_addl");

        public static Uri buildItemUri(long id) {
            return ContentUris.withAppendedId(contentUri, id);
        }
    }
}
