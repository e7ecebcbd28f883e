/*
 * Holds an access token with its optional expiry, copied either from a user's alias or from the
 * platform's /security/token endpoint using a client-credentials grant. requestToken builds the
 * form fields, and fetchToken posts them URL-encoded through a NovoRestTask. fetchToken then
 * reports exactly one outcome to the completion: a failure wrapped with a localized message, a
 * denial when no access token came back, or a new token.
 */
package com.welviro.sdk;

import android.content.Context;

import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionToken {

    private String accessToken;
    private Date expiresAt;

    public static SessionToken fromAlias(NovoUser.Alias aliasToken) {
        // A missing alias gives a null token instead of an empty one.
        if (aliasToken == null) {
            return null;
        }

        SessionToken token = new SessionToken();
        // Copies the alias's stored values as they are, without checking the expiry.
        token.accessToken = aliasToken.getToken();
        token.expiresAt = aliasToken.getTokenExpiresOn();

        return token;
    }

    public static void requestToken(
            Context context,
            NovoAccount account,
            String clientId,
            String clientSecret,
            String username,
            Completion<SessionToken, Exception> completion) {

        Map<String, String> formParams = new HashMap<>();
        formParams.put("client_id", clientId);
        formParams.put("client_secret", clientSecret);
        formParams.put("username", username);
        // The grant type is fixed; only the client credentials and username vary.
        formParams.put("grant_type", "client_credentials");

        fetchToken(context, account, formParams, completion);
    }

    private static void fetchToken(
            final Context context,
            NovoAccount account,
            Map<String, String> formParams,
            final Completion<SessionToken, Exception> completion) {
        byte[] message = null;
        if (formParams != null) {
            // Null params leave the body null; String.getBytes uses the platform's default
            // charset.
            String formMessage = StringUtils.urlEncodedFormString(formParams);
            message = formMessage.getBytes();
        }

        NovoRestCall<TokenResponse> tokenRequest = new NovoRestCall<>(TokenResponse.class);
        tokenRequest.setRequestMethod("POST");
        tokenRequest.setRequestContentType("application/x-www-form-urlencoded");
        tokenRequest.setResourcePath("/security/token");
        tokenRequest.setRequestData(message);
        tokenRequest.setRequestAccount(account);

        NovoRestTask<TokenResponse> task = new NovoRestTask<>(tokenRequest);
        task.execute(
                context,
                new NovoTask.OnTaskCompleteListener() {
                    @Override
                    public void onTaskComplete(NovoTask task, NovoTaskResult result) {

                        // Read before the failure check, but only used on the success path.
                        TokenResponse response = (TokenResponse) result.getValue();
                        if (result.failed()) {
                            // The localized auth-failed message wraps the task's error as its
                            // cause.
                            String errorMessage =
                                    context.getResources()
                                            .getString(AppResources.Strings.msg_auth_failed);
                            Exception exception =
                                    new Exception(errorMessage, result.getError());
                            completion.onComplete(null, exception);
                        } else {
                            // A call that succeeds but returns a null or empty access token is
                            // reported as a denial with no cause.
                            if (StringUtils.isNullOrEmpty(response.getAccessToken())) {
                                String errorMessage =
                                        context.getResources()
                                                .getString(AppResources.Strings.msg_auth_denied);
                                Exception exception = new Exception(errorMessage);
                                completion.onComplete(null, exception);
                            } else {
                                SessionToken token = new SessionToken();
                                token.accessToken = response.getAccessToken();

                                // Calculate token expiration date, left null when none is given.
                                // Expiry is relative to when the response is handled. For example,
                                // expiresIn 3600 means one hour after this line runs.
                                if (response.expiresIn != null) {
                                    Calendar cal = Calendar.getInstance();
                                    cal.add(Calendar.SECOND, response.expiresIn);
                                    token.expiresAt = cal.getTime();
                                }

                                // Each branch makes exactly one completion call, with either a
                                // token or an exception.
                                completion.onComplete(token, null);
                            }
                        }
                    }
                });
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpiresOn() {
        return expiresAt;
    }

    @JsonModel
    public static class TokenResponse {
        private String accessToken;
        /**
         * Seconds until expiry; boxed so a missing value stays null and the token gets no expiry
         * date.
         */
        private Integer expiresIn;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public Integer getExpiresIn() {
            return expiresIn;
        }

        public void setExpiresIn(Integer expiresIn) {
            this.expiresIn = expiresIn;
        }
    }
}
