package com.welviro.oetouch.util;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the dates, amounts and quantities the app shows or sends. format(Date) is the fixed
 * MM/dd/yyyy form also used in query parameters; the other date and number methods are for display.
 * Prices use the user's pricing digits (2 to 3 decimals), totals always use two.
 */
public final class DateFormatter {

    private static int pricingDigits = 3;

    private DateFormatter() {
    }

    /**
     * Set at login from the user's setting; values below 2 still show cents.
     */
    public static synchronized void setPricingDigits(int digits) {
        pricingDigits = digits;
    }

    /**
     * "03/05/2024" for 5 March 2024; an empty string for null.
     */
    public static String format(Date date) {
        if (date == null) return "";
        return new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(date);
    }

    /**
     * The date in the device locale's medium style, such as "Mar 5, 2024"; an empty string for null.
     */
    public static String formatDate(Date date) {
        if (date == null) return "";
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
    }

    /**
     * "$1,234.50"
     */
    public static String formatCurrency(double amount) {
        return NumberFormat.getCurrencyInstance(Locale.US).format(amount);
    }

    /**
     * A currency amount with the pricing digits, such as "$12.345".
     */
    public static String formatUnitPrice(double price) {
        NumberFormat nf = NumberFormat.getCurrencyInstance(Locale.US);
        setPriceDigits(nf);
        return nf.format(price);
    }

    /**
     * A plain number with the pricing digits and no grouping, such as "1234.5", so that it can be
     * put in a numeric input.
     */
    public static String formatPrice(double price) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setGroupingUsed(false);
        setPriceDigits(nf);
        return nf.format(price);
    }

    /**
     * A grouped number with the pricing digits, such as "1,234.50".
     */
    public static String formatNumber(double value) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        setPriceDigits(nf);
        return nf.format(value);
    }

    /**
     * A percentage given in percent units: 25.5 gives "25.50%".
     */
    public static String formatPercent(double percent) {
        return String.format(Locale.US, "%.2f%%", percent);
    }

    /**
     * "1,234"
     */
    public static String formatInteger(int value) {
        return NumberFormat.getIntegerInstance(Locale.US).format(value);
    }

    private static synchronized void setPriceDigits(NumberFormat nf) {
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(Math.max(2, pricingDigits));
    }
}
