/*
 * Tracks an inactivity timeout in one static instance, which start creates only for a positive
 * timeout. checkTimeout ends the session when it has expired: it clears the instance and opens the
 * auto-logout login prompt. Otherwise it records the current time as the last activity and, at
 * most once every 60 seconds, passes that time to UserSessionManager. onResume always passes it
 * on, and onPause runs the check. Once stop or an expiry sets the instance to null, every call
 * does nothing until start runs again.
 */
package com.welviro.oetouch.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.welviro.oetouch.ui.navigation.ActivityNavigator;

public class SessionManager {

    private static SessionManager instance;

    private long timeoutMillis;
    private long lastActivityTime;
    private long lastRefreshTime;

    public static void start(Context context, long lastActivityTime, long timeoutMillis) {
        if (timeoutMillis > 0) {
            instance = new SessionManager();
            instance.lastActivityTime = lastActivityTime;
            instance.timeoutMillis = timeoutMillis;
            instance.lastRefreshTime = System.currentTimeMillis();

            // Checking at once means a saved lastActivityTime already older than the timeout logs
            // the user out straight away.
            checkTimeout(context);
        } else {
            instance = null;
        }
    }

    public static void stop() {
        instance = null;
    }

    public static void checkTimeout(Context context) {
        if (instance != null && !isExpired(context)) {
            instance.lastActivityTime = System.currentTimeMillis();
            // Example: lastRefreshTime 1000 and activity at 62000 give 61000 < 62000, so a refresh
            // runs. Activity at 50000 would not refresh.
            if (instance.lastRefreshTime + 60 * 1000 < instance.lastActivityTime) {
                refresh(context);
            }
        }
    }

    public static void onResume(Activity context) {
        if (instance != null) {
            refresh(context);
        }
    }

    public static void onPause(Activity context) {
        if (instance != null) {
            checkTimeout(context);
        }
    }

    private static boolean isExpired(Context context) {
        // Callers must ensure the instance is non-null. Example: lastActivityTime 0 and a timeout
        // of 300000 count as expired from time 300001.
        if (instance.lastActivityTime + instance.timeoutMillis < System.currentTimeMillis()) {
            instance = null;
            Intent intent = ActivityNavigator.createIntent(ActivityNavigator.LoginPrompt.AutoLogOut, context);
            context.startActivity(intent);
            return true;
        }
        return false;
    }

    private static void refresh( Context context) {
        instance.lastRefreshTime = System.currentTimeMillis();
        UserSessionManager.updateLastInteraction(context, instance.lastActivityTime);
    }

}
