/*
 * Exposes the four tables built by DatabaseHelper through the content resolver. Each call matches
 * the URI to a table name, runs the read, insert, delete or update through TableQuery or
 * SQLiteDatabase, and then notifies observers of that URI. Query cursors register for
 * notifications on the same URI, so a write to a table refreshes the cursors opened on it. Only
 * the four bare table paths match; anything else, including an item URI with an id appended,
 * throws UnsupportedOperationException.
 */
package com.welviro.oetouch.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.welviro.oetouch.provider.column.TableQuery;

public class OETContentProvider extends ContentProvider {

    /**
     * Created in onCreate. The database is opened, and created or upgraded if needed, on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private DatabaseHelper dbHelper;
    /**
     * The codes below are constant variables that Java inlines, so building the matcher before
     * they are declared still sees their values.
     */
    private static final UriMatcher URI_MATCHER = buildUriMatcher();

    private static final int CART_ITEMS = 100;
    private static final int SESSION_SETTINGS = 200;
    private static final int PHOTOS = 300;
    private static final int ORDER_DETAILS = 400;

    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The database is opened before the URI is matched, so even an unknown URI triggers the
        // open and any pending create or upgrade.
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        final int match = URI_MATCHER.match(uri);

        final TableQuery tblQuery = new TableQuery();
        switch (match) {
            case PHOTOS:
                tblQuery.setTable("photos");
                break;

            case SESSION_SETTINGS:
                tblQuery.setTable("session_settings");
                break;

            case CART_ITEMS:
                tblQuery.setTable("cart_items");
                break;

            case ORDER_DETAILS:
                tblQuery.setTable("order_addl");
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // The selection and its arguments are handed to TableQuery as given. Both the table and
        // the where clause are set before query, delete or update is called.
        tblQuery.where(selection, selectionArgs);

        final Cursor result = tblQuery.query(db, projection, sortOrder);
        // Ties the cursor to this table URI so that notifyChange from the write methods below
        // reaches it.
        result.setNotificationUri(getContext().getContentResolver(), uri);

        return result;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Every type is a dir type, matching the fact that only table-level URIs are routed here.
        final int match = URI_MATCHER.match(uri);

        switch (match) {
            case PHOTOS:
                return "vnd.android.cursor.dir/vnd.oetouch.photo";

            case SESSION_SETTINGS:
                return "vnd.android.cursor.dir/vnd.oetouch.session_item";

            case CART_ITEMS:
                return "vnd.android.cursor.dir/vnd.oetouch.cart_item";

            case ORDER_DETAILS:
                return "vnd.android.cursor.dir/vnd.oetouch.order_addl";

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);

        switch (match) {
            case PHOTOS:
                // insertOrThrow throws SQLException when an insert fails, so no change is notified
                // and no URI is returned in that case. Observers are notified on the table URI,
                // while the returned URI adds the new row id, so id 5 gives .../photos/5.
                long photoId = db.insertOrThrow("photos", null, values);

                getContext().getContentResolver().notifyChange(uri, null);
                return OetouchContract.Photos.buildItemUri(photoId);

            case SESSION_SETTINGS:
                long storeId = db.insertOrThrow("session_settings", null, values);

                getContext().getContentResolver().notifyChange(uri, null);
                return OetouchContract.SessionSettings.buildItemUri(storeId);

            case CART_ITEMS:
                long itemId = db.insertOrThrow("cart_items", null, values);

                getContext().getContentResolver().notifyChange(uri, null);
                return OetouchContract.CartItems.buildItemUri(itemId);

            case ORDER_DETAILS:
                long orderId = db.insertOrThrow("order_addl", null, values);

                getContext().getContentResolver().notifyChange(uri, null);
                return OetouchContract.OrderAddl.buildItemUri(orderId);

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);

        final TableQuery tblQuery = new TableQuery();
        switch (match) {
            case PHOTOS:
                tblQuery.setTable("photos");
                break;

            case SESSION_SETTINGS:
                tblQuery.setTable("session_settings");
                break;

            case CART_ITEMS:
                tblQuery.setTable("cart_items");
                break;

            case ORDER_DETAILS:
                tblQuery.setTable("order_addl");
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        int delCount = tblQuery.where(selection, selectionArgs).delete(db);
        // Notifies observers even when nothing matched and delCount is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        return delCount;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        final int match = URI_MATCHER.match(uri);

        final TableQuery tblQuery = new TableQuery();
        switch (match) {
            case PHOTOS:
                tblQuery.setTable("photos");
                break;

            case SESSION_SETTINGS:
                tblQuery.setTable("session_settings");
                break;

            case CART_ITEMS:
                tblQuery.setTable("cart_items");
                break;

            case ORDER_DETAILS:
                tblQuery.setTable("order_addl");
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Notifies observers even when updCount is 0.
        int updCount = tblQuery.where(selection, selectionArgs).update(db, values);
        getContext().getContentResolver().notifyChange(uri, null);

        return updCount;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        // Must equal the authority in OetouchContract.contentUri, since callers pass in the URIs
        // built there.
        final String authority = "com.johnstonesupply.oetouch.provider.contentProvider";

        matcher.addURI(authority, "cart_items", CART_ITEMS);
        matcher.addURI(authority, "session_settings", SESSION_SETTINGS);
        matcher.addURI(authority, "photos", PHOTOS);
        matcher.addURI(authority, "order_addl", ORDER_DETAILS);

        return matcher;
    }
}
