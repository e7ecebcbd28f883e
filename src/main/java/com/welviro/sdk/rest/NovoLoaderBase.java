package com.welviro.sdk.rest;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;

import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.StringUtils;

/**
 * Base AsyncTaskLoader implementation which monitors its object request for Content Uri and reloads when the
 * specified Content Uri changes.
 *
 * @param <T>
 *  The type of data that this loader returns.
 */
public abstract class NovoLoaderBase<T> extends AsyncTaskLoader<T> implements NovoLoaderExtensions
{
    protected T data;
    protected Exception error;
    protected PagingInfo pagingInfo;
    // Forces the loader to reload when the observed content changes
    protected ContentObserver contentObserver = new ForceLoadContentObserver();

    /**
     * Initializes an instance of {@link NovoLoaderBase}
     */
    public NovoLoaderBase(Context context)
    {
        super(context);
    }

    @Override
    public void deliverResult(T newData)
    {
        // Results that arrive after a reset are dropped and never cached.
        if (isReset())
        {
            // An async query came in while the loader is stopped.  We
            // don't need the result
            return;
        }

        // Data is cached even while the loader is stopped, so onStartLoading can deliver it again
        // without a new load.
        data = newData;

        if (isStarted())
        {
            super.deliverResult(newData);
        }
    }

    @Override
    protected void onForceLoad()
    {
        super.onForceLoad();
    }


    @Override
    protected void onStartLoading()
    {
        // Null data always triggers a load, so a load that returned null runs again on every
        // start.
        if (takeContentChanged() || (data == null))
        {
            // Content has changed or we don't have any data locally, force a load with the latest
            forceLoad();
        }
        else
        {
            // Returned cached data
            deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading()
    {
        // No longer listening for changes, stop the current load
        cancelLoad();
    }

    @Override
    public void onCanceled(T oldData)
    {
        super.onCanceled(oldData);
        // The observer is removed along with a canceled result, so that later changes do not
        // restart a load nobody is waiting for.
        unregisterObserver();
    }

    @Override
    protected void onReset()
    {
        super.onReset();

        // Clearing pagingInfo makes the next list load start from the first page again.
        onStopLoading();
        data = null;
        pagingInfo = null;
        error = null;
        unregisterObserver();
    }

    @Override
    public Exception getError()
    {
        return error;
    }

    @Override
    public PagingInfo getPagingInfo()
    {
        return pagingInfo;
    }

    /**
     * Register a ContentObserver for the specified object Uri
     *
     * @param objectUri
     *  The object URI to listen for changes.
     */
    protected void registerObserver(String objectUri)
    {
        if (StringUtils.isNullOrEmpty(objectUri))
            return;

        Uri contentUri = NovoLoader.createContentUri(objectUri);
        // Passing true for descendants means changes under sub-paths of the resource Uri also
        // trigger a reload.
        getContext().getContentResolver().registerContentObserver(contentUri, true, contentObserver);
    }

    /**
     * Unregister the ContentObserver currently associated with this loader.
     */
    protected void unregisterObserver()
    {
        // Safe to call more than once, because unregistering an observer that is not registered
        // has no effect.
        getContext().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public boolean loadMoreResults()
    {
        // Default behavior does not support this method
        return false;
    }
}
