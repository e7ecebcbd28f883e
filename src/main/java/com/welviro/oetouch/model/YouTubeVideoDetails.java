/*
 * Maps a YouTube Data API video-list response, which Jackson fills through the annotated public
 * fields, and copies the first video's id, title, description, default thumbnail URL and length
 * into a VideoInfo. The length arrives as an ISO 8601 duration string. toReadableDuration adds it
 * up into seconds using the static unit constants, then splits that total back into years down to
 * seconds and prints only the parts that are not zero. The nested classes mirror the JSON objects
 * and hold no logic.
 */
package com.welviro.oetouch.model;

import android.annotation.SuppressLint;

import com.welviro.sdk.util.JsonModel;

import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

@JsonModel
public class YouTubeVideoDetails {

    public String kind;
    public String etag;
    public VideoDetails[] items;
    public PageInfo pageInfo;

    /**
     * Only items[0] is read. An empty or missing items array leaves vi untouched, and each nested
     * null check leaves the matching VideoInfo field at its earlier value. vi must not be null.
     */
    public void fillInDetails(VideoInfo vi) {
        if (items != null && items.length > 0) {
            VideoDetails vd = items[0];
            vi.setVideoId(vd.id);

            if (vd.snippet != null) {
                vi.setTitle(vd.snippet.title);
                vi.setDescription(vd.snippet.description);
                if (vd.snippet.thumbnails != null && vd.snippet.thumbnails.dflt != null) {
                    vi.setThumbnailUrl(vd.snippet.thumbnails.dflt.url);
                }
            }

            // The null check on duration is required because toReadableDuration calls toCharArray
            // on its argument without a guard.
            if (vd.contentDetails != null && vd.contentDetails.duration != null) {
                vi.setVideoLength(toReadableDuration(vd.contentDetails.duration));
            }
        }
    }

    /**
     * Calendar units are fixed approximations: a month is 30 days and a year 365 days. So 35 days
     * (3,024,000 s) prints as "1 months 5 days", with 0 weeks.
     */
    private static final Double secondsPerMinute = 60.0d;
    private static final Double secondsPerHour = 60.0d * secondsPerMinute;
    private static final Double secondsPerDay = 24.0d * secondsPerHour;
    private static final Double secondsPerWeek = 7.0d * secondsPerDay;
    private static final Double secondsPerMonth = 30.0d * secondsPerDay;
    private static final Double secondsPerYear = 365.0d * secondsPerDay;

    /**
     * String.format uses the device's default locale for the %02d padding, and the lint warning
     * about that is suppressed here.
     */
    @SuppressLint("DefaultLocale")
    private String toReadableDuration(String duration) {
        StringBuilder durSb = new StringBuilder();
        boolean isTime = false;
        Double time = 0.0d;

        // Maps each designator letter to its length in seconds. "MO" and "MI" are keys made up
        // below to tell months from minutes, since ISO 8601 uses M for both.
        Map<String, Double> durMap = new HashMap<>();
        durMap.put("Y", secondsPerYear);
        durMap.put("MO", secondsPerMonth);
        durMap.put("W", secondsPerWeek);
        durMap.put("D", secondsPerDay);
        durMap.put("H", secondsPerHour);
        durMap.put("MI", secondsPerMinute);
        durMap.put("S", 1.0d);

        // Digits build up in durSb until a designator letter arrives; the letter multiplies the
        // buffered number by its unit and clears the buffer. 'P' starts the date part and 'T'
        // switches M to minutes. For example, "PT1H2M3S" gives 1*3600 + 2*60 + 3 = 3723 seconds.
        // Each letter must follow at least one digit, or Double.parseDouble on the empty buffer
        // throws NumberFormatException.
        for (char c : duration.toCharArray()) {
            // Both branches run the same switch. The M lookup reads isTime itself, so which branch
            // runs does not change the result.
            if (isTime) {
                switch (c) {
                    case 'P':
                        isTime = false;
                        break;
                    case 'T':
                        isTime = true;
                        break;

                    default:
                        if (Character.isDigit(c)) {
                            durSb.append(c);
                        } else {
                            String dateSign = Character.toString(c);
                            if ('M' == c) {
                                dateSign = isTime ? "MI" : "MO";
                            }

                            // A letter missing from durMap gets a multiplier of zero and adds
                            // nothing, but the digits before it are still used up.
                            Double dateMul = durMap.get(dateSign);
                            if (dateMul == null) {
                                dateMul = 0.0d;
                            }

                            time += (dateMul * Double.parseDouble(durSb.toString()));
                            durSb.delete(0, durSb.length());
                        }
                }
            } else {
                switch (c) {
                    case 'P':
                        isTime = false;
                        break;
                    case 'T':
                        isTime = true;
                        break;

                    default:
                        if (Character.isDigit(c)) {
                            durSb.append(c);
                        } else {
                            String dateSign = Character.toString(c);
                            if ('M' == c) {
                                dateSign = isTime ? "MI" : "MO";
                            }

                            Double dateMul = durMap.get(dateSign);
                            if (dateMul == null) {
                                dateMul = 0.0d;
                            }

                            time += (dateMul * Double.parseDouble(durSb.toString()));
                            durSb.delete(0, durSb.length());
                        }
                }
            }
        }

        // Each step takes the whole count of one unit and passes the remainder on to the next. For
        // 3723 seconds, hours is 1, the remainder is 123, and that gives mins 2 and secs 3.
        int years = (int)(time / secondsPerYear);
        time = (time % secondsPerYear);

        int months = (int)(time / secondsPerMonth);
        time = (time % secondsPerMonth);

        int weeks = (int)(time / secondsPerWeek);
        time = (time % secondsPerWeek);

        int days = (int)(time / secondsPerDay);
        time = (time % secondsPerDay);

        int hours = (int)(time / secondsPerHour);
        time = (time % secondsPerHour);

        int mins = (int)(time / secondsPerMinute);
        int secs = (int)(time % secondsPerMinute);

        // The buffer is reused for the output, and clearing it first drops any digits the parse
        // loop left behind.
        durSb.delete(0, durSb.length());

        // Every part after years starts with a space, and the final trim removes the leading one
        // when years is zero.
        if (years > 0) {
            durSb.append(years).append(" years");
        }

        if (months > 0) {
            durSb.append(' ').append(months).append(" months");
        }

        if (weeks > 0) {
            durSb.append(' ').append(weeks).append(" weeks");
        }

        if (days > 0) {
            durSb.append(' ').append(days).append(" days");
        }

        // Only the largest of hours, minutes and seconds picks the format, with the smaller units
        // padded to two digits. 3723 s gives "1:02:03 hours", 245 s gives "4:05 minutes" and 7 s
        // gives "7 seconds". A total of zero returns an empty string.
        if (hours > 0) {
            durSb.append(' ')
                    .append(hours)
                    .append(':')
                    .append(String.format("%02d", mins))
                    .append(':')
                    .append(String.format("%02d", secs))
                    .append(" hours");
        } else if (mins > 0) {
            durSb.append(' ')
                    .append(mins)
                    .append(':')
                    .append(String.format("%02d", secs))
                    .append(" minutes");
        } else if (secs > 0) {
            durSb.append(' ')
                    .append(secs)
                    .append(" seconds");
        }

        return durSb.toString().trim();
    }

    /**
     * Paging counts from the response; fillInDetails does not read them.
     */
    @JsonModel
    public static class PageInfo {
        public int totalResults;
        public int resultsPerPage;
    }

    @JsonModel
    public static class VideoDetails {
        public String kind;
        public String etag;
        public String id;
        public VideoSnippet snippet;
        public ContentDetails contentDetails;
    }

    @JsonModel
    public static class ContentDetails {
        public String duration;
        public String dimensions;
        public String definition;
        public String caption;
        public boolean licensedContent;
    }

    @JsonModel
    public static class VideoSnippet {
        public String title;
        public String description;
        public String channelTitle;
        public String channelId;
        public String categoryId;
        public String liveBroadcastContent;
        public String publishedAt;
        public LocalizedText localized;
        public VideoThumbs thumbnails;
    }

    @JsonModel
    public static class VideoThumbs {
        /**
         * The JSON key "default" is a Java keyword, so the annotation binds it to the field dflt.
         * fillInDetails uses only this thumbnail.
         */
        @JsonProperty("default") public VideoThumb dflt;
        public VideoThumb medium;
        public VideoThumb high;
        public VideoThumb standard;
        public VideoThumb maxres;
    }

    @JsonModel
    public static class VideoThumb {
        public String url;
        public int width;
        public int height;
    }

    @JsonModel
    public static class LocalizedText {
        public String title;
        public String description;
    }
}
