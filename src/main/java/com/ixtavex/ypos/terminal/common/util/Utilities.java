/*
 * General helpers: null and empty checks, fallbacks, random strings, money rounding and RxJava
 * error handlers that return a shared ignore token. It also has a fixed list of charset names and
 * small numeric helpers for scaling, clamping and whole-number tests.
 */
package com.ixtavex.ypos.terminal.common.util;

import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class Utilities {
    public static <T> T firstNonNull(T first, T second) {
        return first != null ? first : second;
    }

    /**
     * Shared sentinel that the error handlers below return in place of a value. Compare by
     * identity to detect a swallowed error.
     */
    public static final Object ignoreToken = new Object();

    /**
     * Turns any error into ignoreToken, while logErrorHandler below does that only for two failure
     * types.
     */
    public static final rx.functions.Func1<Throwable, Object> ignoreErrorHandler = throwable -> ignoreError(throwable);
    private static Object ignoreError(Throwable throwable) {
        return ignoreToken;
    }

    public static final rx.functions.Func1<Throwable, Object> logErrorHandler = throwable ->  handleHardwareError(throwable);

    private static Object handleHardwareError(Throwable throwable) {
        // Only a user's ignore-retry choice or a missing active printer is logged and swallowed.
        // Every other throwable is rethrown through ThrowableUtils.sneakyThrow.
        if (PosFail.is(throwable, PosFailType.USER_IGNORE_RETRY_OPERATION)
                ||PosFail.is(throwable, PosFailType.NO_ACTIVE_PRINTER)
                ) {
            AppLogger.logWarn("Utilities", "IGNORE_SOME_HARDWARE_ERRORS ignore " + throwable);
            AppLogger.logException(throwable);
            return ignoreToken; // ignore the error
        }
        else {
            ThrowableUtils.sneakyThrow(throwable);
        }
        return null;
    }


    public static SecureRandom random = new SecureRandom();

    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    static SecureRandom alphanumericRandom = null;

    /**
     * Each character is drawn with nextInt(62) over the digits and both letter cases, and length 0
     * gives "". The generator is created on the first call.
     */
    public static String randomAlphanumeric(int length) {
        if (alphanumericRandom == null) {
            alphanumericRandom = new SecureRandom();
        }

        StringBuilder stringBuilder = new StringBuilder(length);
        final String CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < length; ++i) {
            stringBuilder.append(CHARACTERS.charAt(alphanumericRandom.nextInt(CHARACTERS.length())));
        }
        return stringBuilder.toString();
    }

    /**
     * BigDecimal.valueOf(double) takes the value's shortest decimal form, and rounding applies to
     * that form. For example, 1.005 gives 1.01.
     */
    public static BigDecimal toMoney(double value) {
        return BigDecimal.valueOf(value).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public static boolean isEmptyText(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** The same as isEmptyText. */
    public static boolean isEmpty(CharSequence text) {
        return isEmptyText(text);
    }

    /** The same as isEmptyCollection. */
    public static boolean isEmpty(Collection collection) {
        return isEmptyCollection(collection);
    }

    /** The same as isEmptyCollection. */
    public static boolean isNullOrEmpty(Collection collection) {
        return isEmptyCollection(collection);
    }

    /** The value, or the fallback when the value is null. */
    public static <T> T ifNull(T value, T fallback) {
        return value != null ? value : fallback;
    }

    public static boolean isEmptyCollection(Collection collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Returns null when Formatter.parseCalendar gives no calendar, and otherwise a DateTime at the
     * same instant.
     */
    public static DateTime parseDate(String source) {
        Calendar result = Formatter.parseCalendar(source);
        if (result == null) return null;
        return new DateTime(result.getTime());
    }

    /**
     * Empty means null or zero length, so text made only of spaces is returned as it is.
     */
    public static CharSequence defaultIfEmpty(CharSequence actual, CharSequence defaultIfEmpty) {
        return isEmptyText(actual) ? defaultIfEmpty : actual;
    }

    public static int sizeOf(Collection collection) {
        return collection != null ? collection.size() : 0;
    }

    public static boolean isEmptyMap(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Two nulls count as equal, while a null first argument with a non-null second does not.
     */
    public static boolean equalsSafe(Object obj1, Object obj2) {
        return obj1 == obj2 || obj1 != null && obj1.equals(obj2);
    }

    /**
     * Builds a new list of 39 charset names on every call, so callers may change it freely.
     */
    public static List<String> supportedCharsets() {
        ArrayList<String> supportedCharsets = new ArrayList<String>(100);
        supportedCharsets.add("Cp858");
        supportedCharsets.add("Cp437");
        supportedCharsets.add("Cp775");
        supportedCharsets.add("Cp850");
        supportedCharsets.add("Cp852");
        supportedCharsets.add("Cp855");
        supportedCharsets.add("Cp857");
        supportedCharsets.add("Cp862");
        supportedCharsets.add("Cp866");

        supportedCharsets.add("ISO8859_1");
        supportedCharsets.add("ISO8859_2");
        supportedCharsets.add("ISO8859_4");
        supportedCharsets.add("ISO8859_5");
        supportedCharsets.add("ISO8859_7");
        supportedCharsets.add("ISO8859_9");
        supportedCharsets.add("ISO8859_13");
        supportedCharsets.add("ISO8859_15");

        supportedCharsets.add("KOI8_R");
        supportedCharsets.add("KOI8_U");

        supportedCharsets.add("ASCII");
        supportedCharsets.add("UTF8");
        supportedCharsets.add("UTF-16");
        supportedCharsets.add("UnicodeBigUnmarked");
        supportedCharsets.add("UnicodeLittleUnmarked");
        supportedCharsets.add("UTF_32");
        supportedCharsets.add("UTF_32BE");
        supportedCharsets.add("UTF_32LE");
        supportedCharsets.add("UTF_32BE_BOM");
        supportedCharsets.add("UTF_32LE_BOM");

        supportedCharsets.add("Cp1250");
        supportedCharsets.add("Cp1251");
        supportedCharsets.add("Cp1252");
        supportedCharsets.add("Cp1253");
        supportedCharsets.add("Cp1254");
        supportedCharsets.add("Cp1257");

        supportedCharsets.add("UnicodeBig");
        supportedCharsets.add("Cp737");
        supportedCharsets.add("Cp874");
        supportedCharsets.add("UnicodeLittle");

        return supportedCharsets;
    }

    public static void initialize() {
        // calling this only triggers the class's static initialization
    }

    /**
     * null gives null and "" gives "", because lengthOf treats null as length 0; "ab" gives "b".
     */
    public static String removeFirstChar(String line) {
        int lineLength = lengthOf(line);
        if (lineLength < 1) {
            return line; // string is empty; return it
        } else if (lineLength == 1) {
            return ""; // Remove first char from 1 length string will result in empty string
        } else {
            return line.substring(1);
        }
    }

    private static int lengthOf(CharSequence obj) {
        return obj != null ? obj.length() : 0;
    }

    /**
     * Any Throwable from finding or initialising the class is discarded, so a missing class name
     * has no effect.
     */
    public static void loadClass(String className) {
        try {
            Class.forName(className);
        } catch (Throwable ignore) {
            // force jvm memory to load this class in advance
        }
    }

    /**
     * Returns the scale that fits (actualWidth, actualHeight) into the boundaries of
     * (boundsWidth, boundsHeight), or invalidValue if any dimension is zero.
     */
    public static float fitScale(int actualWidth, int actualHeight, int boundsWidth, int boundsHeight, float invalidValue) {
        if (actualWidth == 0 || actualHeight == 0 || boundsWidth == 0 || boundsHeight == 0) {
            return invalidValue;
        }

        // The smaller ratio keeps both sides within the bounds, so 200x100 into 100x100 gives
        // min(0.5, 1.0) = 0.5.
        return Math.min(((float) boundsWidth) / actualWidth, ((float) boundsHeight) / actualHeight);
    }

    /**
     * Returns the value clamped between a minimum and maximum value.
     *
     * @param value value to clamp
     * @param min   minimum return value
     * @param max   maximum return value
     * @return the value clamped between min and max
     */
    public static int clamp(int value, int min, int max) {
        // When min exceeds max the result is min, so clamp(5, 10, 0) is 10.
        return Math.max(Math.min(value, max), min);
    }

	public static boolean isWholeNumber(BigDecimal amount) {
        // Zero counts as whole at any scale. Otherwise trailing zeros are stripped: 2.00 becomes 2
        // with scale 0 (true), while 2.50 becomes 2.5 with scale 1 (false). amount must not be
        // null.
        return (amount.signum() == 0 || amount.scale() <= 0
                || amount.stripTrailingZeros().scale() <= 0);
    }
}
