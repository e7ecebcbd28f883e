package com.welviro.sdk.rest;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v4.content.Loader;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

import java.util.Collections;
import java.util.List;

/**
 * Loader factory used to create an AsyncTaskLoader that automatically loads data returned by an {@link ObjectRequest} using query parameters,
 * HTTP headers and content Uri returned by the request.
 */
public class NovoLoader
{
    /**
     * This class holds static helpers only and is never instantiated.
     */
    private NovoLoader()
    {
    }

    /**
     * Obtain a {@link Loader} which, when loaded, executes the specified {@link ObjectRequest}
     * and returns the result, or null in the case that an error occurs.  Any exception that occurs during execution of the request
     * will be accessible via {@link #getError(Loader)}.  When the
     * interface returns Content Uri (specified by {@link ObjectRequest#getResourceUri()}, it will monitor the URI for changes,
     * which will reload the loader with the data returned by this request.
     *
     * @param context
     *  The context to query
     * @param request
     *  The request to execute during {@link android.support.v4.content.AsyncTaskLoader#loadInBackground()}
     * @return
     *  A newly created {@link Loader}
     */
    public static <T> Loader<T> loaderFor(Context context, ObjectRequest<T> request)
    {
        return new NovoObjectLoader<T>(context, request);
    }

    /**
     * Obtain a list containing the elements returned by the {@link ObjectListRequest}, or null in the case
     * that an error occurs. Any exception that occurs while executing the request can be obtained by
     * calling {@link #getError(Loader)}.  When the interface returns Content Uri (specified by {@link ObjectRequest#getResourceUri()},
     * it will monitor the URI for changes,
     * which will reload the loader with the data returned by this request.
     *
     * @param context
     *  The context to query
     * @param request
     *  The request to execute during {@link android.support.v4.content.AsyncTaskLoader#loadInBackground()}
     * @return
     *  A newly created {@link Loader}
     */
    public static <I, W extends ItemsWrapper<I>> Loader<List<I>> loaderFor(Context context, ObjectListRequest<I, W> request)
    {
        // Items from successive pages are collected into one list. Use loadMoreResults to fetch
        // the next page.
        return new NovoObjectListLoader<I, W>(context, request);
    }

    /**
     * Obtain the last error that was returned by this loader.
     *
     * @param loader
     *  The loader to obtain the error from
     * @return
     *  The error, or null if the call succeeded
     */
    public static Exception getError(Loader<?> loader)
    {
        // A loader of any other type reports no error, so loadSucceeded returns true for it.
        if (loader instanceof NovoLoaderExtensions)
        {
            NovoLoaderExtensions result = (NovoLoaderExtensions) loader;
            return result.getError();
        }

        return null;
    }

    /**
     * Indicate whether the given loader obtained a result without errors.
     *
     * @param loader
     *  The loader to test.
     * @return
     *  true if the service call succeeded, or false otherwise.
     */
    public static boolean loadSucceeded(Loader<?> loader)
    {
        return (getError(loader) == null);
    }

    /**
     * Indicate the load failed with an error.
     *
     * @param loader
     *  The loader to test.
     * @return
     *  true if the load failed, or false otherwise.
     */
    public static boolean loadFailed(Loader<?> loader)
    {
        return (getError(loader) != null);
    }

    /**
     * Obtain the {@link com.welviro.sdk.model.PagingInfo} referencing the paging information to for the specified loader, if available.
     *
     * @param loader
     *  The loader to obtain the paging info from.
     * @return
     *  The paging information, or null if no paging info is available.
     */
    public static PagingInfo getPagingInfo(Loader<?> loader)
    {
        // Returns null for other loader types, and also for a list loader whose last result was
        // not paged.
        if (loader instanceof NovoLoaderExtensions)
        {
            NovoLoaderExtensions extensions = (NovoLoaderExtensions) loader;
            return extensions.getPagingInfo();
        }

        return null;
    }

    /**
     * Load more results from a paged result set.  Once new results are received, this loader will automatically be updated.
     *
     * @param loader
     *  The loader to load results for.
     * @return
     *  true if loading further results is supported, or false if this loader doesn't support loading advanced results.
     */
    public static boolean loadMoreResults(Loader<?> loader)
    {
        // Returns false without loading when the loader does not support paging or no further
        // results exist.
        return (loader instanceof NovoLoaderExtensions) && ((NovoLoaderExtensions) loader).loadMoreResults();
    }

    /**
     * Create a content Uri from a RESTful endpoint, which can be used in a content resolver call to notify
     * the Android content system that the given resource has been updated.
     *
     * @param endpoint
     *  The RESTful endpoint of the Uri to create
     * @return
     *  A new Uri referencing the given endpoint.
     */
    public static Uri createContentUri(String endpoint)
    {
        // Null or empty endpoints give null. registerObserver checks for this before calling.
        if (StringUtils.isNullOrEmpty(endpoint))
            return null;

        Uri authority = NovoSdk.getConfiguration().getAppContentAuthority();
        if (authority != null)
        {
            // Callers that notify changes must build the Uri here as well, or it will not match
            // the one being observed.
            return Uri.withAppendedPath(authority, endpoint);
        }
        else
        {
            return Uri.parse("content://" + endpoint);
        }
    }

    /**
     * Create a new loader which doesn't perform any work and returns null results.
     *
     * @param context
     *  The context to query
     * @return
     *  A newly created {@link Loader}
     */
    public static <T> Loader<T> nullLoader(Context context)
    {
        // The loader delivers null as its result, with no error.
        return new ResultLoader<T>(null, context);
    }

    /**
     * Create a new loader which doesn't perform any work and returns a single object.
     *
     * @param object
     *  The object to return
     * @param context
     *  The context
     * @return
     *  A newly created {@link Loader}
     */
    public static <T> Loader<T> singleObjectLoader(T object, Context context)
    {
        return new ResultLoader<T>(object, context);
    }

    /**
     * Create a new loader which doesn't perform any work and returns an empty list.
     *
     * @param context
     *  The context
     * @return
     *  A newly created {@link Loader}
     */
    public static <T> Loader<List<T>> emptyListLoader(Context context)
    {
        // The list is immutable, so callers must not add items to it.
        return new ResultLoader<List<T>>(Collections.<T> emptyList(), context);
    }

    /**
     * Create a new cursor loader which doesn't perform any work and returns an empty cursor.
     *
     * @param context
     *  The context
     * @return
     *  A newly created {@link Loader}
     */
    public static Loader<Cursor> emptyCursorLoader(Context context)
    {
        // The cursor has a single _id column, because CursorAdapter requires that column even when
        // there are no rows.
        MatrixCursor cursor = new MatrixCursor(new String[] { BaseColumns._ID });
        return new ResultLoader<Cursor>(cursor, context);
    }
}
