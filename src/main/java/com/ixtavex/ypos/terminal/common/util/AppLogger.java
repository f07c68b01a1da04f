/*
 * Sends debug, info, warning and error text to Android logcat and to the Crashlytics log, each
 * output switched on by FeatureFlags. Each level method funnels into logWithChunks, which cuts the
 * text into 2000-character pieces before writing. Tag overloads turn (tag, message) into "tag:
 * message" before taking the same path. Throwables go to CrashlyticsHelper instead of the log.
 * getMemoryStats builds a one-line report of device and app memory limits.
 */
package com.ixtavex.ypos.terminal.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.common.application.Application;

import rx.functions.Action2;

/*
 * Usage:
 * 
 * Export errors by calling logError(message)
 * Export error on exception by calling logException(exception)
 * 
 */
public class AppLogger
{
    /**
     * Filled by getCrashlytics the first time a chunk goes to Crashlytics, then reused for every
     * later call.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * Each sink is the android.util.Log method for one level; logWithChunks always calls it with
     * the fixed tag "POS_LOG_TAG".
     */
    private static Action2<String, String> debugSink = Log::d;
    private static Action2<String, String> errorSink = Log::e;
    private static Action2<String, String> infoSink = Log::i;
    private static Action2<String, String> warnSink = Log::w;

    /**
     * Loops over 2000-character slices, so 4500 characters give three writes (0-2000, 2000-4000,
     * 4000-4500), while exactly 2000 give one, since 1*2000 < 2000 fails.
     */
    private static void logWithChunks(Action2<String, String> logAction, String message)
    {

        // When both outputs are off, the message is never scanned or split.
        if (FeatureFlags.logToLogcat || FeatureFlags.logToCrashlytics)
        {
            if (message == null)
            {
                // Null becomes empty text; the chunkNumber == 0 test still forces one pass, so an
                // empty line is written.
                message = "";
            }
            int chunkNumber = 0;
            // Messages are split into chunks of 2000 characters
            while (chunkNumber == 0 || chunkNumber * 2000 < message.length())
            {
                int startOfChunk = chunkNumber * 2000;
                int endOfChunk = (chunkNumber + 1) * 2000;
                if (endOfChunk > message.length())
                {
                    endOfChunk = message.length();
                }
                String messageChunk = "" + message.substring(startOfChunk, endOfChunk);

                if (FeatureFlags.logToLogcat)
                {
                    logAction.call("POS_LOG_TAG", messageChunk);
                }

                // Crashlytics output needs both the build flag and the application's runtime
                // crashlyticsEnabled switch.
                if (FeatureFlags.logToCrashlytics && Application.getInstance().crashlyticsEnabled)
                {
                    AppLogger.getCrashlytics().log(messageChunk);
                }
                chunkNumber++;
            }
        }
    }

    private static FirebaseCrashlytics getCrashlytics()
    {
        if (crashlytics == null)
        {
            crashlytics = FirebaseCrashlytics.getInstance();
        }
        return crashlytics;
    }

    @SuppressWarnings("WeakerAccess")
    public static void logDebug(String message)
    {
        logWithChunks(debugSink, message);
    }

    public static void logError(String message)
    {
        logWithChunks(errorSink, message);
    }


    public static void logWarn(String message)
    {
        logWithChunks(warnSink, message);
    }


    public static void logInfo(String message)
    {
        logWithChunks(infoSink, message);
    }


    public static void logError(String tag, String message)
    {
        logError(formatMessage(tag, message));
    }

    /**
     * A Throwable that is not an Exception, such as an Error, is wrapped in a RuntimeException
     * with the original as its cause, because CrashlyticsHelper takes an Exception.
     */
    public static void logException(Throwable throwable)
    {

        if (throwable instanceof Exception)
        {
            CrashlyticsHelper.logException((Exception) throwable);
        }
        else
        {
            CrashlyticsHelper.logException(new RuntimeException(throwable));
        }
    }


    /** The same as logDebug(tag, message). */
    public static void debug(String tag, String message) {
        logDebug(tag, message);
    }

    /** The same as logDebug(message). */
    public static void log(String message) {
        logDebug(message);
    }

    public static void logDebug(String tag, String message)
    {
        logDebug(formatMessage(tag, message));
    }

    public static void logWarn(String tag, String message)
    {
        logWarn(formatMessage(tag, message));
    }

    @SuppressWarnings("WeakerAccess")
    public static void logInfo(String tag, String message)
    {
        logInfo(formatMessage(tag, message));
    }

    /**
     * String concatenation writes null as the text "null", so a null tag with message "x" gives
     * "null: x".
     */
    private static String formatMessage(String tag, String message)
    {
        return tag + ": " + message;
    }

    /**
     * availMem is in bytes and is divided twice by 1024 for megabytes. With 512 MB free of 2048 MB
     * total the percentage is 25.0. Before JELLY_BEAN totalMem is not available, so 0.0 is
     * reported. Any exception is caught and returned as text, so callers never see a throw.
     */
    public static String getMemoryStats()
    {
        try
        {
            ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();

            ActivityManager activityManager =
                    (ActivityManager) Application.getInstance().getSystemService(Context.ACTIVITY_SERVICE);

            activityManager.getMemoryInfo(outInfo);

            return "Available: " + (outInfo.availMem / 1024 / 1024) + "MB; percentAvailable: " +
                    ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ?
                            (outInfo.availMem * 100.0f) / outInfo.totalMem :
                            0.0f) + "%; memoryClass: " +
                    activityManager.getMemoryClass() + "MB memoryLargeClass: " +
                    activityManager.getLargeMemoryClass() + "MB";
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return "Failed to get memory stats " + ex;
        }
    }
}
