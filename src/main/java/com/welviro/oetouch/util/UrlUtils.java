package com.welviro.oetouch.util;

import android.net.Uri;

/**
 * Product links are sometimes given without a scheme ("www.example.com/sheet.pdf"); those are
 * opened as web addresses.
 */
public final class UrlUtils {

    private UrlUtils() {
    }

    public static boolean isSpecialUrl(String url) {
        return url != null && Uri.parse(url.trim()).getScheme() == null;
    }

    public static Uri parseSpecialUrl(String url) {
        String trimmed = url.trim();
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }
        return Uri.parse("http://" + trimmed);
    }
}
