package com.welviro.sdk.model;

/**
 * A response object that provides the items of a list request.
 */
public interface ItemsProvider<I> extends ItemsWrapper<I> {
}
