package com.welviro.sdk.model;

/**
 * A response object holding a list of items.
 */
public interface ItemList<I> extends ItemsWrapper<I> {
}
