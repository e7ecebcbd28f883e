package com.welviro.oetouch.util;

import android.content.Context;

import com.johnstonesupply.oetouch.R;

import java.util.Locale;

/**
 * Shows a distance in meters as miles: one decimal below the given number of miles, whole miles
 * from there on ("2.4 mi", "135 mi").
 */
public class DistanceFormatter {

    private static final double METERS_PER_MILE = 1609.344;

    private final Context context;
    private final double wholeMilesFrom;

    public DistanceFormatter(Context context, double wholeMilesFrom) {
        this.context = context.getApplicationContext();
        this.wholeMilesFrom = wholeMilesFrom;
    }

    public String format(float meters) {
        double miles = meters / METERS_PER_MILE;
        String value = String.format(Locale.US, miles < wholeMilesFrom ? "%.1f" : "%.0f", miles);
        return context.getString(R.string.fmt_distance_miles, value);
    }
}
