/*
 * Runs a NovoRestCall as the background work of a NovoAsyncTask. doWork hands the call's error to
 * setError and returns its result. onResult logs the resource path and the error before passing
 * both on to the base class.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.util.Log;

import com.welviro.sdk.tasks.NovoAsyncTask;

public class NovoRestTask<T> extends NovoAsyncTask<T> {

    private NovoRestCall<T> restCall;

    public NovoRestTask(NovoRestCall<T> restCall) {
        this.restCall = restCall;
    }

    public NovoRestTask(ObjectRequest<T> request) {
        this.restCall = new NovoRestCall<>(request);
    }

    @Override
    protected T doWork(Context context) throws Exception {
        NovoRestCall.Response<T> response = restCall.execute(context);
        if (response.error != null) {
            // The result is still returned, so on failure it is usually null.
            setError(response.error);
        }
        return (response.result);
    }

    @Override
    protected void onResult(T result, Exception error) {
        if (error != null) {
            Log.e("NovoRestTask", "HTTP Error for URI: " + restCall.getResourcePath());
            Log.e("NovoRestTask", "Error: " + error.getMessage(), error);
        }
        super.onResult(result, error);
    }
}
