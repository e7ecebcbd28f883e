package com.welviro.oetouch;

import java.util.HashSet;
import java.util.Set;

/**
 * Asks for each permission request code at most once while the app runs, so a user who said no
 * gets an explanation instead of the same system prompt again and again.
 */
public final class PermissionHelper {

    private static final Set<Integer> requested = new HashSet<>();

    private PermissionHelper() {
    }

    /**
     * True the first time it is called for a request code, false afterwards.
     */
    public static synchronized boolean canRequestPermission(int requestCode) {
        return requested.add(requestCode);
    }
}
