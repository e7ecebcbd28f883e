package com.welviro.sdk.rest;

import android.content.Context;

import com.welviro.sdk.model.ItemsWrapper;
import com.welviro.sdk.model.PagedItemsWrapper;
import com.welviro.sdk.model.PagingInfo;
import com.welviro.sdk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * AsyncTaskLoader implementation used to execute an {@link ObjectRequest} and return the result as a {@link List}.
 *
 * @param <I>
 *  The type of objects this is responsible for loading
 * @param <W>
 *  The wrapper object used to return the items from the request
 */
public class NovoObjectListLoader<I, W extends ItemsWrapper<I>> extends NovoLoaderBase<List<I>>
        implements NovoLoaderExtensions
{
    private static class PagedList<T> extends ArrayList<T>
    {
        private PagingInfo pagingInfo;

        public PagedList(List<T> items, PagingInfo pagingInfo)
        {
            super(items);
            this.pagingInfo = pagingInfo;
        }

        public PagingInfo getPagingInfo()
        {
            return pagingInfo;
        }
    }

    private ObjectListRequest<I, W> request;

    /**
     * Initializes an instance of {@link NovoObjectListLoader}
     */
    public NovoObjectListLoader(Context context, ObjectListRequest<I, W> request)
    {
        super(context);
        this.request = request;
    }

    @Override
    public List<I> loadInBackground()
    {
        // If we already have items, then indicate we want to start *after* these items
        if (pagingInfo != null)
        {
            // Continues after the last loaded item. For example, endIndex 19 requests startindex
            // 20 with the same page size.
            int startIndex = pagingInfo.getEndIndex() + 1;
            request.replaceQueryParam("startindex", Integer.toString(startIndex));
            request.replaceQueryParam("maxresults", Integer.toString(pagingInfo.getMaxResults()));
        }

        NovoRestCall<W> call = new NovoRestCall<W>(request);
        NovoRestCall.Response<W> rs = call.execute(getContext());
        // The error is recorded before the result is used, so a failed page still reports through
        // getError.
        error = rs.error;

        W result = rs.result;
        List<I> list = null;
        if (result != null)
        {
            // Wrap the items with their paging information when the result is paged
            list = result.getItems();
            if (result instanceof PagedItemsWrapper)
            {
                // Paging info travels inside the list, because loadInBackground can only return
                // the list. deliverResult unwraps it.
                list = new PagedList<I>(list, ((PagedItemsWrapper) result).getPagingInfo());
            }
        }

        // If we already have items and have received more, concatenate the two lists
        if ((pagingInfo != null) && CollectionUtils.hasItems(data) && (list != null))
        {
            // Earlier pages are put in front of the new ones, so the delivered list holds every
            // page so far. It keeps the paging info of the newest page.
            list.addAll(0, data);
        }
        else if ((pagingInfo != null) && (list == null) && (data != null))
        {
            // A further page failed, so the pages loaded so far are kept along with their paging info
            list = new PagedList<I>(data, pagingInfo);
        }

        // Listen for any future changes in the object which would indicate we need to reload
        if (error == null)
            registerObserver(request.getResourceUri());

        return list;
    }

    @Override
    public void deliverResult(List<I> items)
    {
        if (isReset())
        {
            // An async query came in while the loader is stopped.  We
            // don't need the result
            return;
        }

        // Unwrap the request paging info and save it
        pagingInfo = null;
        if (items != null && (items instanceof PagedList<?>))
        {
            PagedList<?> pagedList = (PagedList<?>) items;
            pagingInfo = pagedList.getPagingInfo();
        }


        data = items;

        if (isStarted())
        {
            super.deliverResult(items);
        }
    }

    @Override
    public boolean loadMoreResults()
    {
        // If the result is a paged list, load more results.
        boolean moreResults = (pagingInfo != null) && pagingInfo.areMoreResults();
        if (moreResults)
        {
            // Load the next page
            forceLoad();
        }

        return moreResults;
    }

    /**
     * Manually set the items that should be returned by this loader
     * @param items
     *  The new items that should be returned
     * @param pagingInfo
     *  Paging information that should be used, or null if no paging information is available.
     */
    public void replaceItems(List<I> items, PagingInfo pagingInfo)
    {
        // The items are wrapped so that deliverResult picks up the given paging info. A null
        // pagingInfo switches paging off.
        deliverResult(new PagedList<I>(items, pagingInfo));
    }
}
