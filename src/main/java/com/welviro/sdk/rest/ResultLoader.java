package com.welviro.sdk.rest;

import android.content.Context;
import android.support.v4.content.Loader;

/**
 * A loader that does no work and delivers the value it was given.
 */
public class ResultLoader<T> extends Loader<T> {
    private final T value;

    public ResultLoader(T value, Context context) {
        super(context);
        this.value = value;
    }

    @Override
    protected void onStartLoading() {
        deliverResult(value);
    }

    @Override
    protected void onForceLoad() {
        deliverResult(value);
    }
}
