package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.util.Log;

import com.welviro.oetouch.provider.OetouchContract;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Photos taken in the app: image files in the app's files/photos folder, shared through the file
 * provider, with one row each in the local photos table (uri, description, taken and sent times).
 */
public class PhotoManager {

    /** Must match the file provider's authority in the manifest. */
    public static final String FILE_PROVIDER_AUTHORITY = "com.johnstonesupply.oetouch.provider.fileProvider";

    private static final String TAG = "PhotoManager";
    private static final String[] LIST_COLUMNS = {"_id", "uri", "taken_time", "sent_time"};
    private static final String[] DETAIL_COLUMNS = {"_id", "uri", "description", "taken_time"};

    /**
     * A content URI for a new, empty image file that a camera app can write to; null when the file
     * cannot be made.
     */
    public static Uri createImageUri(Context context) {
        try {
            File dir = new File(context.getFilesDir(), "photos");
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return null;
            }
            File file = new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
            for (int i = 1; file.exists(); i++) {
                file = new File(dir, "photo_" + System.currentTimeMillis() + "_" + i + ".jpg");
            }
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        } catch (Exception e) {
            Log.e(TAG, "Could not create a photo file", e);
            return null;
        }
    }

    /**
     * Deletes the image file behind the URI. Rows that name it are left alone.
     */
    public static void deletePhoto(Uri uri, Context context) {
        if (uri == null) return;
        try {
            if ("content".equals(uri.getScheme())) {
                context.getContentResolver().delete(uri, null, null);
            } else {
                new File(uri.getPath()).delete();
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not delete photo " + uri, e);
        }
    }

    /**
     * All photos, newest first: _id, uri, taken_time, sent_time.
     */
    public static Loader<Cursor> createPhotosLoader(Context context) {
        return new CursorLoader(context, OetouchContract.Photos.contentUri, LIST_COLUMNS, null, null, "taken_time DESC");
    }

    /**
     * One photo: _id, uri, description, taken_time.
     */
    public static Loader<Cursor> getPhotoLoader(Context context, long photoId) {
        return new CursorLoader(context, OetouchContract.Photos.contentUri, DETAIL_COLUMNS,
                "_id = ?", new String[]{Long.toString(photoId)}, null);
    }

    /**
     * Adds a photo taken now; the task's result is the new row id.
     */
    public static NovoTask createSavePhotoTask(final Uri imageUri) {
        return new NovoAsyncTask<Long>() {
            @Override
            protected Long doWork(Context context) throws Exception {
                ContentValues values = new ContentValues();
                values.put("uri", imageUri.toString());
                values.put("taken_time", System.currentTimeMillis());
                Uri row = context.getContentResolver().insert(OetouchContract.Photos.contentUri, values);
                return ContentUris.parseId(row);
            }
        };
    }

    public static NovoTask createSaveTask(long photoId, String description) {
        ContentValues values = new ContentValues();
        values.put("description", description);
        return new UpdatePhotoTask(photoId, values);
    }

    /**
     * Records when the photo was sent.
     */
    public static NovoTask createSendTask(long photoId, Date sentTime) {
        ContentValues values = new ContentValues();
        values.put("sent_time", sentTime.getTime());
        return new UpdatePhotoTask(photoId, values);
    }

    /**
     * Deletes the photos' rows and their image files.
     */
    public static NovoTask createDeletePhotosTask(final List<Long> photoIds) {
        return new NovoAsyncTask<Void>() {
            @Override
            protected Void doWork(Context context) throws Exception {
                ContentResolver resolver = context.getContentResolver();
                for (Long id : photoIds) {
                    String[] args = {Long.toString(id)};
                    Cursor cursor = resolver.query(OetouchContract.Photos.contentUri, new String[]{"uri"}, "_id = ?", args, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst() && cursor.getString(0) != null) {
                            deletePhoto(Uri.parse(cursor.getString(0)), context);
                        }
                        cursor.close();
                    }
                    resolver.delete(OetouchContract.Photos.contentUri, "_id = ?", args);
                }
                return null;
            }
        };
    }

    private static class UpdatePhotoTask extends NovoAsyncTask<Void> {
        private final long photoId;
        private final ContentValues values;

        UpdatePhotoTask(long photoId, ContentValues values) {
            this.photoId = photoId;
            this.values = values;
        }

        @Override
        protected Void doWork(Context context) throws Exception {
            context.getContentResolver().update(OetouchContract.Photos.contentUri, values,
                    "_id = ?", new String[]{Long.toString(photoId)});
            return null;
        }
    }
}
