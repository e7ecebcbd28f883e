package com.welviro.oetouch.util;

import android.util.Log;

/**
 * Log tags and error logging for the app's classes.
 */
public final class AppLog {

    private static final String PREFIX = "OET.";
    // Android before API 26 rejects tags longer than 23 characters.
    private static final int MAX_TAG_LENGTH = 23;

    private AppLog() {
    }

    public static String makeLogTag(String name) {
        String tag = PREFIX + name;
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
