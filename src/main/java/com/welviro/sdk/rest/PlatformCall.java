package com.welviro.sdk.rest;

import android.content.Context;
import android.util.Base64;

import com.welviro.sdk.NovoAccount;
import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.util.Completion;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A call to the platform API (login, accounts, subscriptions, installations, analytics). The
 * request goes to RestConfiguration.getPlatformBaseUrl() unless it names its own base URL, and
 * carries no account headers.
 */
public class PlatformCall<T> extends NovoRestCall<T> {

    /**
     * The app key and secret that authenticate analytics posts; sent as HTTP basic credentials.
     */
    public static class PlatformKey {
        private final String appId;
        private final String secret;

        public PlatformKey(String appId, String secret) {
            this.appId = appId;
            this.secret = secret;
        }

        private String toAuthorization() {
            byte[] credentials = (appId + ":" + secret).getBytes(Charset.forName("UTF-8"));
            return "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
        }
    }

    public PlatformCall(ObjectRequest<T> request) {
        super(request);
        if (request.getBaseUrl() == null) {
            setBaseUrl(NovoSdk.getConfiguration().getPlatformBaseUrl());
        }
        // Platform calls happen before any account is known; the empty platform account has no
        // headers.
        setRequestAccount(NovoAccount.getPlatformAccount());
    }

    /**
     * Runs the request in the background and reports (result, error) on the main thread. The
     * completion may be null.
     */
    public static <T> void executeAsync(Context context, ObjectRequest<T> request, Completion<T, Exception> completion) {
        run(context, new PlatformCall<>(request), completion);
    }

    public static <T> void executeAsync(Context context, ObjectRequest<T> request, PlatformKey key,
                                        Completion<T, Exception> completion) {
        Map<String, String> headers = new HashMap<>();
        if (request.getRequestHeaders() != null) {
            headers.putAll(request.getRequestHeaders());
        }
        headers.put("Authorization", key.toAuthorization());
        request.setRequestHeaders(headers);
        run(context, new PlatformCall<>(request), completion);
    }

    private static <T> void run(Context context, PlatformCall<T> call, final Completion<T, Exception> completion) {
        new NovoRestTask<>(call).execute(context, new NovoTask.OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(NovoTask task, NovoTaskResult result) {
                if (completion != null) {
                    T value = result.getValue();
                    completion.onComplete(value, result.getError());
                }
            }
        });
    }
}
