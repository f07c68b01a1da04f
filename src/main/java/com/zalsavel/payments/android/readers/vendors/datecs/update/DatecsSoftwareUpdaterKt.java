/*
 * Holds the package-level constants of the Datecs update flow and a log named ReaderUpdater that
 * is created on first use.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.update;

import com.zalsavel.android.commons.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class DatecsSoftwareUpdaterKt {
    static final KProperty[] kPropertyArray;
    private static final Lazy readerUpdaterDelegate;
    /**
     * Delay in milliseconds, visible across this package; the private constants below can be read
     * only inside this class.
     */
    static final long DELAY_TIMEOUT_MS = 750;
    private static final String DELAY_TIMEOUT_TASK = "batch-delay-task-";
    private static final String URL_DATECS_PAYMENT_UPDATE = "datecs/readersoftware/update";
    /**
     * Given in seconds, so 120 is two minutes.
     */
    private static final long REBOOT_TIMEOUT_SEC = 120;
    private static final String REBOOT_TIMEOUT_TASK = "reboot-task-";

    /**
     * The companion argument is ignored. The first call runs ReaderUpdaterLogInitializer through
     * Kotlin's lazy, which by default synchronises so the log is created once even across threads.
     * Later calls return that same Log.
     */
    public static final Log getReaderUpdater(Log.Companion companion) {
        return (Log) readerUpdaterDelegate.getValue();
    }

    static {
        // Records a reflective reference to the ReaderUpdater property of the readers_release
        // module; getReaderUpdater does not read it.
        kPropertyArray = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(DatecsSoftwareUpdaterKt.class, "readers_release"), "ReaderUpdater", "getReaderUpdater(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
        readerUpdaterDelegate = LazyKt.lazy(ReaderUpdaterLogInitializer.INSTANCE);
    }
}
