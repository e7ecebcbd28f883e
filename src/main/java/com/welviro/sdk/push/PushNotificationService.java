package com.welviro.sdk.push;

import android.content.Context;
import android.util.Log;

import com.welviro.sdk.SessionManager;
import com.welviro.sdk.base.BaseActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Push Notification Service extending Firebase's messaging service. <br/>
 * This will receive push notifications from Firebase (since this is a registered service in the AndroidManifest) and
 * invoke an application-specific {@link PushNotificationHandler} implementation. <br/>
 * <br/>
 * You must call the {@link #configure(PushNotificationHandler, BaseActivity)} during the onCreate of your MainActivity,
 * which will save the push notification handler and perform any device-specific setup required to ensure that Firebase Notifications work.
 */
public class PushNotificationService extends FirebaseMessagingService
{
    /**
     * Only the first configure call sets this, so every service instance shares one handler.
     */
    private static final String TAG = PushNotificationService.class.getName();
    private static PushNotificationHandler handler;

    private boolean handlerInitialized;

    /* (non-Javadoc)
     * @see com.google.firebase.messaging.FirebaseMessagingService#onNewToken(java.lang.String)
     */
    @Override
    public void onNewToken(String pushId)
    {
        // Invoked when Firebase issues a new push id; register it with the session
        Log.d(TAG, "------------------------------------ Push ID ----------------------------------------\n" + pushId);
        // A new push id can be issued at any time, not only on first launch, so each one is
        // registered again with the session.
        SessionManager.getInstance().registerDevice(getApplicationContext(), pushId);
    }

    /*
     * (non-Javadoc)
     * @see com.google.firebase.messaging.FirebaseMessagingService#onMessageReceived(com.google.firebase.messaging.RemoteMessage)
     */
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        // If we have a registered Push Notification Handler, delegate the handling of the message
        // to this continuation
        if (handler != null)
        {
            // The flag is held per service instance, so onInitialize runs at most once for each
            // instance, always before that instance's first onMessage.
            if (!handlerInitialized)
            {
                // Initialize the handler the first time we get a push notification
                handlerInitialized = true;
                handler.onInitialize(getApplicationContext());
            }

            // Payload keys that are missing leave fields null, and the type falls back to Unknown.
            PushMessage pushMessage = PushMessage.fromRemoteMessage(message);
            handler.onMessage(pushMessage, getApplicationContext());
        }
    }

    /**
     * Configure application push notifications.  You should invoke this during application startup.
     *
     * @param messageHandler
     *  A custom push message handler, which should be used to receive and process push notifications.
     *
     * @param activity
     *  The current base activity
     */
    public static void configure(PushNotificationHandler messageHandler, BaseActivity activity)
    {
        // Later calls are logged and ignored. They keep the first handler and skip the Play
        // Services check below.
        if (handler != null)
        {
            // Already configured
            Log.e(TAG, "PushNotificationHandler already configured.  You should only configure push notifications in MainActivity.onCreate");
            return;
        }
        else
        {
            handler = messageHandler;
        }

        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // If Play Services is missing or out of date, push ids are not delivered, so the user is
        // asked to install or update it.
        int resultCode = googleApi.isGooglePlayServicesAvailable((Context) activity);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            // Google Play Services is not available, ask the user to make it available
            googleApi.makeGooglePlayServicesAvailable(activity);
        }
    }
}
