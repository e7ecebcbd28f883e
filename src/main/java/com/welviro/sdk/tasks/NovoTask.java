package com.welviro.sdk.tasks;

import android.content.Context;

/**
 * A unit of work started with execute. It reports its outcome once to the listener, together with
 * the extra data it was given.
 */
public interface NovoTask {

    interface OnTaskCompleteListener {
        void onTaskComplete(NovoTask task, NovoTaskResult result);
    }

    void execute(Context context, OnTaskCompleteListener listener);

    /**
     * Any object the caller wants back in the result (NovoTaskResult.getExtraData).
     */
    void setExtraData(Object extraData);
}
