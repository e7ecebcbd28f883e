/*
 * Task completed by its subclass rather than by a background thread: execute only records the
 * context and listener, and deliverResult later reports a value or error along with the stored
 * extra data.
 */
package com.welviro.sdk.tasks;

import android.content.Context;

public class NovoCallbackTask<R> implements NovoTask {

    private Context context;
    private OnTaskCompleteListener listener;
    private Object extraData;

    @Override
    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    @Override
    public void execute(Context context, OnTaskCompleteListener listener) {
        this.context = context;
        this.listener = listener;
    }

    protected final void deliverResult(R value, Exception error) {
        // A result delivered before execute is dropped, because no listener has been set yet.
        if(listener != null) {
            NovoTaskResult result = new NovoTaskResult(value, error, extraData);
            listener.onTaskComplete(this, result);
        }
    }

}
