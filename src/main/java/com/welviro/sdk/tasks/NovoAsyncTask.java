package com.welviro.sdk.tasks;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Base for background tasks. A caller interested in the result uses the execute() method and provides a callback;
 * <code>TaskManager</code> handles the callback and keeps pending tasks if the caller was destroyed while a task
 * was running.
 */
public abstract class NovoAsyncTask<R> extends AsyncTask<Context, Void, R> implements NovoTask {

    private Exception error;
    private Object extraData;
    private OnTaskCompleteListener listener;

    /**
     * The context handed to execute arrives here, and runTask reads only the first element, so
     * execute must always pass one.
     */
    @Override
    protected R doInBackground(Context... params) {
        return runTask(params);
    }

    @Override
    public void execute(Context context, OnTaskCompleteListener listener) {
        this.listener = listener;
        super.execute(context);
    }

    public Exception getError() {
        return error;
    }

    @Override
    public void setExtraData(Object extraData) {
        this.extraData = extraData;
    }

    protected final void setError(Exception error) {
        this.error = error;
    }

    /**
     * An exception from doWork is stored instead of thrown. The result is then null and the error
     * reaches onPostExecute on the main thread.
     */
    protected final R runTask(Context... params) {
        R result = null;
        try {
            result = doWork(params[0]);
        }
        catch(Exception e) {
            setError(e);
        }
        return result;
    }

    protected abstract R doWork(Context context)
            throws Exception;

    /**
     * Final, so onResult always runs, and always before the listener. A subclass therefore sees
     * the outcome first.
     */
    @Override
    protected final void onPostExecute(R result) {
        super.onPostExecute(result);
        onResult(result, error);
        if(listener != null) {
            listener.onTaskComplete(this, new NovoTaskResult(result, error, extraData));
        }
    }

    protected void onResult(R result, Exception error) {
        // Override to process task results, always called
    }
}
