package com.welviro.sdk.rest;

import android.content.Context;

/**
 * AsyncTaskLoader implementation used to execute an {@link ObjectRequest} and return the result.
 *
 * @param <T>
 *  The type of object that this loader is responsible for loading
 */
public class NovoObjectLoader<T> extends NovoLoaderBase<T> implements NovoLoaderExtensions
{
    private ObjectRequest<T> request;

    /**
     * Initializes an instance of {@link NovoObjectLoader}
     */
    public NovoObjectLoader(Context context, ObjectRequest<T> request)
    {
        super(context);
        this.request = request;
    }

    @Override
    public T loadInBackground()
    {
        NovoRestCall<T> call = new NovoRestCall<T>(request);
        NovoRestCall.Response<T> rs = call.execute(getContext());
        // rs.result is returned even when an error is set. Callers check getError to tell a
        // failure from a null result.
        error = rs.error;

        // Listen for any future changes in the object which would indicate we need to reload
        if (error == null)
            registerObserver(request.getResourceUri());

        return rs.result;
    }
}
