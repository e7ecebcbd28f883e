/*
 * Serves search-suggestion rows to the Android search framework for two URI families under one
 * authority. Product searches get a camera-scan row when the device has a camera, plus an "Add as
 * Comment" row carrying the keyword as intent data for non-customer sessions with a typed keyword.
 * Order searches get the camera-scan row and an advanced-search row. Rows are built in memory as
 * MatrixCursors on each query, and the provider stores nothing, so its write methods do nothing.
 */
package com.welviro.oetouch.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.welviro.oetouch.barcode.CameraManager;
import com.welviro.oetouch.managers.UserSessionManager;
import com.welviro.sdk.util.StringUtils;
import com.johnstonesupply.oetouch.R;

public class ActionSuggestionProvider extends ContentProvider {

    private static final int SUGGEST_PRODUCT_CODE = 100;
    private static final int ACTION_CODE = 200;

    private static final UriMatcher URI_MATCHER = buildUriMatcher();
    /**
     * Set once in onCreate and read by both cursor builders on every query.
     */
    private boolean barcodeEnabled;

    @Override
    public boolean onCreate() {
        barcodeEnabled = CameraManager.hasCameraHardware(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // A URI that matches none of the four patterns yields a null cursor rather than an
        // exception.
        switch (URI_MATCHER.match(uri)) {
            case SUGGEST_PRODUCT_CODE:
                cursor = buildProductSuggestions(uri);
                break;

            case ACTION_CODE:
                cursor = buildOrderSuggestions();
                break;

            default:
                cursor = null;
        }

        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Returns the same item type for every URI, whether it matches or not.
        return String.format("vnd.android.cursor.item/vnd.%s.provider.suggestedActions.action",
                "com.johnstonesupply.oetouch");
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // Implementation

    private Cursor buildProductSuggestions(Uri uri) {
        // These are the SearchManager suggestion columns, so the search UI reads each row's text,
        // icon resource, intent action and intent data from them. Row values must stay in this
        // order.
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA,
        };

        MatrixCursor cursor = new MatrixCursor(columns);
        if (barcodeEnabled) {
            cursor.addRow(new Object[]{
                    0, getStringOrDefault(R.string.suggest_scan_product, "Scan Using Camera"),
                    R.drawable.ic_barcode, "com.welviro.actions.scan_barcode", null
            });
        }

        // With an empty query, the framework's suggestion URI ends in the SUGGEST_URI_PATH_QUERY
        // segment itself. That is why this value is excluded here, along with null and empty.
        String searchKeyword = uri.getLastPathSegment();
        if (!UserSessionManager.isCustomerLogin() && !StringUtils.isNullOrEmpty(searchKeyword) &&
                !SearchManager.SUGGEST_URI_PATH_QUERY.equals(searchKeyword)) {

            // Each row has a fixed _id of 0 or 1, so the comment row keeps id 1 even when the scan
            // row is absent.
            cursor.addRow(new Object[]{
                    1, getStringOrDefault(R.string.suggest_add_cmt, "Add as Comment"),
                    R.drawable.ic_edit, "com.welviro.actions.add_as_cmt", searchKeyword
            });
        }

        return cursor;
    }

    private Cursor buildOrderSuggestions() {
        String[] columns = new String[] {
                BaseColumns._ID,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_INTENT_ACTION
        };

        // Unlike the product suggestions, the advanced-search row is added without any condition,
        // so this cursor always has one or two rows.
        MatrixCursor cursor = new MatrixCursor(columns);
        if (barcodeEnabled) {
            cursor.addRow(new Object[]{
                    0, getStringOrDefault(R.string.suggest_scan_product, "Scan Using Camera"),
                    R.drawable.ic_barcode, "com.welviro.oetouch.actions.scan_barcode"
            });
        }

        cursor.addRow(new Object[]{
                1, getStringOrDefault(R.string.suggest_adv_order, "Advanced Search"),
                R.drawable.ic_advanced, "com.welviro.oetouch.actions.advanced_search"
        });

        return cursor;
    }

    /**
     * getContext() may be null when the provider is not attached to a context. The literal
     * fallback keeps the row text non-null in that case.
     */
    private String getStringOrDefault(@StringRes int stringResId, String defVal) {
        String outVal;

        Context context = this.getContext();
        if (context != null) {
            outVal = context.getResources().getString(stringResId);
        } else {
            outVal = defVal;
        }

        return outVal;
    }

    private static UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = String.format("%s.provider.suggestedActions", "com.johnstonesupply.oetouch");

        // A * in a pattern matches exactly one path segment. So a bare keyword and a keyword under
        // one extra segment map to the same code, and deeper paths do not match.
        uriMatcher.addURI(authority, "products/*", SUGGEST_PRODUCT_CODE);
        uriMatcher.addURI(authority, "products/*/*", SUGGEST_PRODUCT_CODE);
        uriMatcher.addURI(authority, "orders/*", ACTION_CODE);
        uriMatcher.addURI(authority, "orders/*/*", ACTION_CODE);

        return uriMatcher;
    }
}
