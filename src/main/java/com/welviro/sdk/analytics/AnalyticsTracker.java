/*
 * Sends analytics records to the platform from static methods. start checks for a logged-in user
 * and then checks the subscription; the result of that check decides whether tracking is on. Each
 * track method first calls isTrackingEnabled, stamps the item with app, user and device data
 * through attachMetadata, and posts it to a fixed path through sendRequest. The only shared state
 * is the started flag, so tracking calls made before start reports true are dropped without
 * notice.
 */
package com.welviro.sdk.analytics;

import android.content.Context;

import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

public class AnalyticsTracker {

    /**
     * The key that sendRequest passes on every platform call.
     */
    private static final PlatformCall.PlatformKey platformKey = new PlatformCall.PlatformKey(
            "YOUR_PLATFORM_APP_ID",
            "YOUR_PLATFORM_SECRET"
    );

    /**
     * Only StartCallback changes this flag. It stays false until a subscription check reports
     * true.
     */
    private static AtomicBoolean started = new AtomicBoolean(false);

    public static void start(Context context, Completion<Boolean, Exception> endCallback){
        // Without a logged-in user, the callback is called at once with false and an
        // IllegalArgumentException, and no subscription check runs.
        if(NovoUser.getCurrentUser() == null)
            endCallback.onComplete(false, new IllegalArgumentException("Event Tracker can not be started until the user is logged in"));
        else{
            NovoSubscription.checkSubscription(
                    context,
                    "com.welviro.engage",
                    new StartCallback(endCallback)
            );
        }
    }

    public static void trackEvent(Context context, AnalyticsEvent event){
        if(isTrackingEnabled()){
            attachMetadata(context, event);
            sendRequest(context, ObjectRequest.HttpMethod.POST, "events", event);
        }
    }

    public static void trackTransaction(Context context, AnalyticsTransaction transaction){
        if(isTrackingEnabled()) {
            attachMetadata(context, transaction);
            sendRequest(context, ObjectRequest.HttpMethod.POST, "transactions", transaction);
        }
    }

    /**
     * Wraps the transaction in an approval whose id is the transaction id and whose status is
     * "pending". Metadata is attached to the inner transaction, not to the approval.
     */
    public static void trackPendingOrder(Context context, AnalyticsTransaction transaction){

        if(isTrackingEnabled()) {
            attachMetadata(context, transaction);

            AnalyticsApproval approval = new AnalyticsApproval();
            approval.setApprovalId(transaction.getTransactionId());
            approval.setTransaction(transaction);
            approval.setStatus("pending");

            sendRequest(context, ObjectRequest.HttpMethod.POST, "orderapprovals", approval);
        }
    }

    public static void trackSearchTerm(Context context, AnalyticsSearchTerm searchTerm){
        if(isTrackingEnabled()){
            attachMetadata(context, searchTerm);
            sendRequest(context, ObjectRequest.HttpMethod.POST, "searchTerms", searchTerm);
        }
    }

    public static void trackCampaignOpened(Context context, String chainId){

        // A null or empty chain id returns before the tracking check. This call attaches no
        // metadata and sends a null body.
        if(StringUtils.isNullOrEmpty(chainId)) return;

        if(isTrackingEnabled()){
            sendRequest(context, ObjectRequest.HttpMethod.POST, String.format("campaigns/%s/appOpened", chainId), null);
        }
    }

    public static void trackProductViewed(Context context, AnalyticsProductViewed productViewed){
        if(isTrackingEnabled()){
            attachMetadata(context, productViewed);
            sendRequest(context, ObjectRequest.HttpMethod.POST, "productViews", productViewed);
        }
    }

    /**
     * The checks run in order: start has succeeded, a user is logged in, the user is neither
     * anonymous nor reserved, and a session exists. The last check guards the SessionManager call
     * inside attachMetadata.
     */
    private static boolean isTrackingEnabled(){

        if(!started.get())return false;
        if(!NovoUser.isLoggedIn()) return false;

        NovoUser user = NovoUser.getCurrentUser();
        if(user.isAnonymousUser() || user.isReservedUser()) return false;

        return SessionManager.getInstance() != null;
    }

    private static void attachMetadata(Context context, AnalyticsItem item){

        String currentAppId =
            SessionManager.getInstance().getApplicationId();

        item.setAppId(currentAppId);
        // This can be null if the current user is cleared between the tracking check and this
        // line.
        item.setUser(AnalyticsUser.currentUser());
        item.setDevice(AnalyticsDevice.currentDevice(context, currentAppId));

    }

    private static void sendRequest(Context context, ObjectRequest.HttpMethod method, String path, Object request){

        // The response type is Void, so nothing is read from the reply.
        ObjectRequest<Void> eventRequest = new ObjectRequest<>(method, path, Void.class);
        eventRequest.setRequestObject(request);

        PlatformCall.executeAsync(context, eventRequest, AnalyticsTracker.platformKey, null);
    }

    private static class StartCallback implements Completion<Boolean, Exception>{

        private final Completion<Boolean, Exception> callback;

        public StartCallback(Completion<Boolean, Exception> callback){
            this.callback = callback;
        }

        @Override
        public void onComplete(Boolean result, Exception error) {
            handleStartResult(result, error);
        }

        public void handleStartResult(Boolean hasPlan, Exception error){

            // A false result also turns off tracking that an earlier start had turned on.
            AnalyticsTracker.started.set(hasPlan);

            if(null != callback)
                callback.onComplete(hasPlan, error);
        }
    }

}
