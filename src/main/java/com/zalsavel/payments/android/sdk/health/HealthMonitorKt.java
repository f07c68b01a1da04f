/*
 * Holds shared names and helpers for the health monitor's on-disk log records. These cover file
 * and folder names, a one-letter code for each log priority, listing a record folder oldest first,
 * and deleting a file while turning failure into false. Both file helpers report errors through
 * the health monitor's own logger. getHealthMonitor creates that logger once, on its first call,
 * from HealthMonitorFactory and reuses it afterwards.
 */
package com.zalsavel.payments.android.sdk.health;

import com.zalsavel.android.commons.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.ArraysKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import org.jetbrains.annotations.NotNull;

public final class HealthMonitorKt {
    final static String URL_LOGS = "resources/mobile/user-data-uploads";
    final static String UPLOAD_FILE_PREFIX = "Android";
    final static String LOG_FILE_NAME = "zalsavel-health-monitor-rolling-logs.log";
    private final static String FLAG_FILE_NAME = "zalsavel-health-monitor-flags.bin";
    final static String LOGS_FOLDER = "zalsavel-health-monitor-records";
    private final static String SYSTEM_PROP_DEBUG = "debug.zalsavel.payments";

    @NotNull
    static String toSymbol(@NotNull Log.Priority priority) {
        String symbol;
        switch (priority) {
            case VERBOSE:
                symbol = "V";
                break;
            case DEBUG:
                symbol = "D";
                break;
            case INFO:
                symbol = "I";
                break;
            case WARN:
                symbol = "W";
                break;
            case ERROR:
                symbol = "E";
                break;
            case ASSERT:
                symbol = "A";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        return symbol;
    }

    @NotNull
    static File[] sortedFiles(@NotNull File directory) {

        File[] files;
        try {
            // Never runs; keeps the IOException handler below legal.
            if (false) {
                throw (IOException) null;
            }
            // listFiles returns null when the path is not a directory or cannot be read. That case
            // becomes an empty array, so callers never receive null.
            files = directory.listFiles();
            if (files == null) {
                files = new File[0];
            }

            // Sorts in place by last-modified time, ascending. Files stamped 300, 100 and 200 come
            // back as 100, 200 and 300, so index 0 is the oldest record. Arrays of zero or one
            // file skip the sort.
            if (files.length > 1) {
                ArraysKt.sortWith(files, (Comparator) (new Comparator() {
                    @Override
                    public final int compare(Object first, Object second) {
                        return ComparisonsKt.compareValues(Long.valueOf(((File) first).lastModified()), Long.valueOf(((File) second).lastModified()));
                    }
                }));
            }
        } catch (IOException e) {
            getHealthMonitor(Log.Companion).e("Failed to read record dir", e);
            // Falls back to an empty array, so callers see no records rather than an exception.
            files = new File[0];
        }

        return files;
    }

    static final boolean safeDelete(@NotNull File file) {
        boolean deleted;
        try {
            // Never runs; keeps the IOException handler below legal.
            if (false) {
                throw (IOException) null;
            }
            // File.delete returns false when the file is missing or cannot be removed, and that
            // value is passed straight back, so false does not tell these cases apart.
            deleted = file.delete();
        } catch (IOException e) {
            getHealthMonitor(Log.Companion).e("Failed to delete record", e);
            deleted = false;
        }

        return deleted;
    }

    @NotNull
    public static final Log getHealthMonitor(@NotNull Log.Companion companion) {
        // The Lazy delegate builds the logger on the first call and returns the same Log on every
        // later call.
        Lazy delegate = healthMonitorDelegate;
        KProperty property = delegatedProperties[0];
        return (Log) delegate.getValue();
    }


    static final KProperty[] delegatedProperties = new KProperty[]{Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(HealthMonitorKt.class, "sdk_release"), "HealthMonitor", "getHealthMonitor(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
    /**
     * The delegate is set when the class loads, but the factory runs only when getValue is first
     * called. Kotlin's default lazy mode lets just one thread run it.
     */
    private static final Lazy healthMonitorDelegate = LazyKt.lazy((Function0<Log>) HealthMonitorFactory.INSTANCE);
}
