package com.elmetra.qws.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Number formatting and rounding for distances, speeds and prices.
 */
public class DecimalUtils {

    private static final String TAG = "DecimalUtils";

    private DecimalUtils() {
    }

    /**
     * Formats with a DecimalFormat pattern, e.g. 12.345 with "#.#" gives "12.3", with "0.00"
     * gives "12.35" (half-even, as DecimalFormat does).
     */
    public static String format(double value, String pattern) {
        return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public static String format(float value, String pattern) {
        return format((double) value, pattern);
    }

    public static String formatDecimal(float value, String pattern) {
        return format(value, pattern);
    }

    /**
     * Always shows the given number of decimals, rounded half up: 3.456 with 2 gives "3.46".
     */
    public static String formatDecimal(double value, int digits) {
        return new BigDecimal(String.valueOf(value)).setScale(digits, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * Formats with the pattern, rounding half up: 8.25 with "#.#" gives "8.3", 99.0 with "#.##"
     * gives "99".
     */
    public static String intRound(double value, String pattern) {
        DecimalFormat format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US));
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(new BigDecimal(String.valueOf(value)));
    }

    public static String intRound(float value, String pattern) {
        return intRound(Double.parseDouble(String.valueOf(value)), pattern);
    }

    /**
     * Rounds half up to the given number of decimals: 159.8400001 with 2 gives 159.84.
     */
    public static double round(double value, int digits) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return value;
        }
        return new BigDecimal(String.valueOf(value)).setScale(digits, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The bike id carried as text in a device id field; 0 when it is no number.
     */
    public static int parseBikeId(String devId) {
        if (devId == null) {
            return 0;
        }
        try {
            return Integer.parseInt(devId.trim());
        } catch (NumberFormatException e) {
            BoltLogger.error(TAG, e);
            return 0;
        }
    }
}
