/*
 * Null-tolerant string helpers for emptiness tests, joining, case-insensitive search, phone-number
 * extraction, integer parsing with fallbacks and form-body encoding. Each method is static. The
 * varargs tests, firstNonEmpty and findPhoneNumber reuse the CharSequence emptiness check, and
 * toInt builds on toLongOrNull.
 */
package com.welviro.sdk.util;

import android.util.Patterns;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

public abstract class StringUtils
{
    public static boolean isNullOrEmpty (CharSequence value)
    {
        return value == null || value.length() == 0;
    }

    /**
     * True when any of the values is null or empty.
     */
    public static boolean isNullOrEmpty (String... values)
    {
        // An empty argument list finds nothing and returns false.
        for (String value : values)
        {
            if (isNullOrEmpty(value))
            {
                return true;
            }
        }
        return false;
    }

    public static String emptyIfNull (String value)
    {
        return value == null ? "" : value;
    }

    /**
     * The first value that is neither null nor empty, or null when there is none.
     */
    public static String firstNonEmpty (String... values)
    {
        for (String value : values)
        {
            if (!isNullOrEmpty(value))
            {
                return value;
            }
        }
        return null;
    }

    /**
     * Case-insensitive substring test. False when either argument is null.
     */
    public static boolean containsIgnoreCase (String text, String part)
    {
        if (text == null || part == null)
        {
            return false;
        }
        // Locale.ROOT keeps lowercasing independent of the device locale, so under a Turkish
        // locale "I" does not become a dotless "ı" and miss a match.
        return text.toLowerCase(Locale.ROOT).contains(part.toLowerCase(Locale.ROOT));
    }

    /**
     * Joins the items' string forms with the separator. Null gives "".
     */
    public static String makeString (Collection<?> items, String separator)
    {
        StringBuilder result = new StringBuilder();
        if (items != null)
        {
            boolean first = true;
            // The separator goes before every item but the first: [1, 2, 3] with ", " gives "1, 2,
            // 3". A null item appends "null".
            for (Object item : items)
            {
                if (!first)
                {
                    result.append(separator);
                }
                first = false;
                result.append(item);
            }
        }
        return result.toString();
    }

    /**
     * The first phone number in the text (at least seven digits), or null.
     */
    public static String findPhoneNumber (String text)
    {
        if (isNullOrEmpty(text))
        {
            return null;
        }
        Matcher matcher = Patterns.PHONE.matcher(text);
        while (matcher.find())
        {
            String number = matcher.group().trim();
            // Matches with too few digits are skipped and the search goes on. "12-34" has 4 digits
            // and is passed over; "555-0199" has 7 and is returned trimmed.
            if (number.replaceAll("[^0-9]", "").length() >= 7)
            {
                return number;
            }
        }
        return null;
    }

    public static int toInt (String value, int defaultValue)
    {
        Long number = toLongOrNull(value);
        // The Long is kept only if it survives narrowing to int. "3000000000" parses, but its
        // intValue differs, so defaultValue is returned; " 42 " gives 42.
        return (number != null && number == number.intValue()) ? number.intValue() : defaultValue;
    }

    public static Long toLongOrNull (String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            // Trimming lets surrounding spaces parse. A decimal such as "4.5" or an empty string
            // throws and becomes null.
            return Long.valueOf(value.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    /**
     * Encodes the map as an application/x-www-form-urlencoded body. Entries with a null value are
     * left out.
     */
    public static String urlEncodedFormString (Map<String, String> params)
    {
        StringBuilder result = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> param : params.entrySet())
            {
                if (param.getValue() == null)
                {
                    continue;
                }
                // An '&' is added only once something has been written, so skipped null entries
                // leave no stray separators.
                if (result.length() > 0)
                {
                    result.append('&');
                }
                // URLEncoder turns a space into '+' and reserved characters into %XX, so {q="a
                // b&c"} gives "q=a+b%26c".
                result.append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        catch (UnsupportedEncodingException e)
        {
            // UTF-8 is a charset every Java platform must support, so this only satisfies the
            // checked exception.
            throw new IllegalStateException(e);
        }
        return result.toString();
    }
}
