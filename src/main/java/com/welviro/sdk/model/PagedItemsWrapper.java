package com.welviro.sdk.model;

/**
 * A list wrapper that holds one page of a larger result, with the paging information of that
 * page.
 */
public interface PagedItemsWrapper<I> extends ItemsWrapper<I> {
    PagingInfo getPagingInfo();
}
