package com.welviro.oetouch.init;

import android.content.Context;

import com.welviro.oetouch.push.PushNotifier;

/**
 * App-wide set-up run once when the application starts.
 */
public final class AppInitializer {

    private AppInitializer() {
    }

    /**
     * Creates the push notification channel now: Firebase posts the notifications that arrive while
     * the app is in the background to the channel the manifest names, which must already exist.
     */
    public static void initialize(Context context) {
        new PushNotifier().onInitialize(context);
    }
}
