package com.ixtavex.ypos.terminal.common.util;

import android.provider.Settings;

import com.ixtavex.ypos.terminal.common.application.Application;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The app's clock: the device time moved by the skew to the server's time, which the login and
 * the API replies report.
 */
public final class Clock {

    private static volatile long offsetMillis;

    private Clock() {
    }

    /** Takes the server's estimated current time (ms since the epoch) and keeps the skew. */
    public static void setServerTime(long serverTimeMillis) {
        offsetMillis = serverTimeMillis - System.currentTimeMillis();
    }

    public static void setOffset(long serverTimeMillis) {
        setServerTime(serverTimeMillis);
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis() + offsetMillis;
    }

    public static long nowMillis() {
        return currentTimeMillis();
    }

    public static long getTimestamp() {
        return currentTimeMillis();
    }

    public static DateTime now() {
        return new DateTime(currentTimeMillis());
    }

    public static DateTime getNow() {
        return now();
    }

    public static DateTime utcNow() {
        return new DateTime(currentTimeMillis(), DateTimeZone.UTC);
    }

    /** A stable id of this device, made from its Android id. */
    public static UUID deviceId() {
        String androidId = Settings.Secure.getString(Application.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
    }
}
