/*
 * Checks subscriptions and license seats against the platform. checkSubscription sends an
 * asynchronous GET to /subscriptions filtered by appId and reports true when the response is a
 * non-empty JSON array. Two NovoAsyncTask subclasses run synchronous platform calls inside doWork.
 * FetchSubscriberTask returns the first subscriber for a domain name or records a NoSubscription
 * error. LicenseCheckTask posts the user, stored installation id and device model to a checkSeat
 * path and returns whether the call succeeded. Both tasks report failures through setError rather
 * than by throwing.
 */
package com.welviro.sdk;

import android.content.Context;

import com.welviro.sdk.model.Subscriber;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.DebugUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.NetworkUtils;

import java.util.List;

import org.codehaus.jackson.JsonNode;

public class NovoSubscription {

    /**
     * Pairs a LicenseError kind with the message and optional cause.
     */
    public static class SubscriptionException extends Exception {

        private LicenseError errorType;

        public SubscriptionException(String message, LicenseError errorType, Throwable throwable) {
            super(message, throwable);
            this.errorType = errorType;
        }
    }

    public static NovoTask createSubscriberTask(String domainName) {
        return new FetchSubscriberTask(domainName);
    }

    public static void checkSubscription(Context context, String productId, final Completion<Boolean, Exception> completion) {
        ObjectRequest<JsonNode> objectRequest = new ObjectRequest<JsonNode>(ObjectRequest.HttpMethod.GET, "/subscriptions", RestResultType.<JsonNode>rawJsonMapping())
                .addQueryParam("appId", productId);
        PlatformCall.executeAsync(context, objectRequest, new Completion<JsonNode, Exception>() {
            @Override
            public void onComplete(JsonNode jsonNode, Exception exception) {
                boolean result = false;
                // A request error, a null body or a non-array body all report false; the request
                // error is passed on, and it is null in the other two cases.
                if (exception != null || jsonNode == null || !jsonNode.isArray()) {
                    completion.onComplete(false, exception);
                } else {
                    // Example: an empty array gives false with no error, and an array with one
                    // element gives true.
                    if (jsonNode.size() > 0) {
                        result = true;
                    }
                    completion.onComplete(result, null);
                }
            }
        });
    }

    public static NovoTask createLicenseCheckTask(NovoUser user, String installationId) {
        return new LicenseCheckTask(user, installationId);
    }

    @JsonModel
    public static class UserLicCheck {
        public String userId;
        public String installationId;
        public String model;
    }

    /**
     * Reports connectivity only; none of the requests here check it first.
     */
    public static boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }


    private static class FetchSubscriberTask extends NovoAsyncTask {

        private final String domainName;

        private FetchSubscriberTask(String domainName) {
            this.domainName = domainName;
        }

        protected Subscriber fetchSubscriber(Context context) throws Exception {
            ObjectRequest<List<Subscriber>> objectRequest = new ObjectRequest<>(ObjectRequest.HttpMethod.GET, "/subscribers", RestResultType.<Subscriber>arrayMapping(Subscriber.class))
                    .addQueryParam("domainName", domainName);
            // Executed synchronously within doWork, unlike the executeAsync calls elsewhere in the
            // SDK.
            NovoRestCall.Response<List<Subscriber>> autoLoginResponse = new PlatformCall<>(objectRequest).execute(context);
            Subscriber result = null;
            // When the call itself fails, its error is not set on the task and null is returned;
            // only an empty result becomes a SubscriptionException.
            if (autoLoginResponse.error == null) {
                if (CollectionUtils.isEmpty(autoLoginResponse.result)) {
                    setError(new SubscriptionException(context.getResources().getString(AppResources.Strings.msg_no_subscription), LicenseError.NoSubscription, null));
                } else {
                    // Only the first subscriber matching the domain name is used.
                    result = autoLoginResponse.result.get(0);
                }
            }
            return result;
        }

        @Override
        protected Object doWork(Context context) throws Exception {
            return fetchSubscriber(context);
        }
    }


    private static class LicenseCheckTask extends NovoAsyncTask {

        private final NovoUser user;
        private final String appId;

        private LicenseCheckTask(NovoUser user, String installationId) {
            this.user = user;
            // The value is used both as the session-store key for the stored installation id and
            // as the path segment of the checkSeat request.
            this.appId = installationId;
        }

        protected Boolean checkLicenseSeat(Context context) throws Exception {
            // user must be non-null, since isReservedUser is called before any request is built.
            if (DebugUtils.isSimulator() || user.isReservedUser()) {
                // Always true on the simulator or for reserved users
                return true;
            }

            UserLicCheck userCheck = new UserLicCheck();
            userCheck.userId = user.getUserId();
            userCheck.installationId = NovoInstallation.getStoredInstallationId(appId);
            userCheck.model = NovoInstallation.getDeviceModel();
            // Posts to /subscriptions, then appId, then checkSeat; the response body is ignored.
            ObjectRequest<Void> objectRequest = ObjectRequest.POST("/subscriptions", Void.class).appendPathComponent(appId).appendPathComponent("checkSeat").setRequestObject(userCheck);
            NovoRestCall.Response<Void> checkResponse = new PlatformCall<>(objectRequest).execute(context);
            // Any error counts as no seat: the error is stored on the task and false is returned.
            if (checkResponse.error == null) {
                return true;
            } else {
                setError(checkResponse.error);
                return false;
            }
        }

        @Override
        protected Object doWork(Context context) throws Exception {
            return checkLicenseSeat(context);
        }
    }

}
