package com.welviro.sdk.push;

import android.content.Context;

/**
 * Implement this interface to define the callbacks to be used to receive and process push notifications.
 */
public interface PushNotificationHandler
{
    /**
     * Invoked when a new push notification must be processed.
     *
     * @param push
     *  The new push notification
     */
    void onMessage(PushMessage push, Context context);

    /**
     * Invoked when the first push notification is received during a session.  This can be used to perform any push-related initialization.
     */
    void onInitialize(Context context);
}
