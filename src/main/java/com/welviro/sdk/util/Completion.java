package com.welviro.sdk.util;

/**
 * Receives the outcome of an asynchronous call: the value, or the error that stopped it.
 */
public interface Completion<V, E> {
    void onComplete(V value, E error);
}
