package com.welviro.oetouch.util;

/**
 * Null-safe unboxing of the optional numbers and flags that server results and task extras carry.
 */
public final class CartResultHelper {

    private CartResultHelper() {
    }

    public static int toInt(Integer value, int defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static int toIntOrZero(Integer value) {
        return toInt(value, 0);
    }

    public static boolean isTrue(Boolean value) {
        return value != null && value;
    }
}
