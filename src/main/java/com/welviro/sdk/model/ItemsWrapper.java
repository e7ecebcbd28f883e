package com.welviro.sdk.model;

/**
 * A list wrapper that the list loaders (NovoLoader.loaderFor) can unwrap.
 */
public interface ItemsWrapper<I> extends ListWrapper<I> {
}
