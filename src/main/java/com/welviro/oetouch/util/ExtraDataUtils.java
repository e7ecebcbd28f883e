package com.welviro.oetouch.util;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps id lists in a dialog's extra data bundle, so they survive the dialog's recreation.
 */
public final class ExtraDataUtils {

    private ExtraDataUtils() {
    }

    public static void putList(String key, List<Long> values, Bundle extras) {
        long[] array = new long[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        extras.putLongArray(key, array);
    }

    /**
     * An empty list when the key is absent.
     */
    public static List<Long> getList(String key, Bundle extras) {
        List<Long> result = new ArrayList<>();
        long[] array = extras != null ? extras.getLongArray(key) : null;
        if (array != null) {
            for (long value : array) {
                result.add(value);
            }
        }
        return result;
    }
}
