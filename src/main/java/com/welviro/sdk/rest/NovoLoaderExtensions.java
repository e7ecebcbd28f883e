package com.welviro.sdk.rest;

import com.welviro.sdk.model.PagingInfo;

/**
 * What NovoLoader's static helpers read from a loader: its last error and paging, and loading the
 * next page.
 */
public interface NovoLoaderExtensions {
    Exception getError();

    PagingInfo getPagingInfo();

    /**
     * Starts loading the next page; false when there is none or paging is not supported.
     */
    boolean loadMoreResults();
}
