package com.welviro.sdk.model;

import java.util.List;

/**
 * A JSON response object that carries a list of items under its own property name. The REST
 * layer reads the list through getItems().
 */
public interface ListWrapper<I> {
    List<I> getItems();
}
