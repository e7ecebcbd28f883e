package com.welviro.sdk.analytics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.codehaus.jackson.annotate.JsonValue;

/**
 * A point in time in an analytics record, written as an ISO-8601 UTC string such as
 * "2024-05-01T13:45:00.000Z".
 */
public class AnalyticsDate {

    private final Date date;

    /**
     * The current time.
     */
    public AnalyticsDate() {
        this.date = new Date();
    }

    @JsonValue
    @Override
    public String toString() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
