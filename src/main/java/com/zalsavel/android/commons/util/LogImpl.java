/*
 * Hierarchical logger: each instance holds a tag, an optional parent and a factory for children,
 * and falls back to its parent for the enabled flag and the output strategy when its own are
 * unset. Children come from get, which passes this instance as their parent, so a setting made on
 * a parent reaches every descendant that has not set its own. Every level method funnels into
 * prepareLog, which checks the enabled state and hands the record to the resolved strategy.
 */
package com.zalsavel.android.commons.util;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class LogImpl implements Log {
    private final String tag;
    private final Log parentLog;
    /**
     * Builds a child from its full tag and its parent; whatever it returns is what get returns.
     */
    private final Function2<String, Log, Log> factory;
    /**
     * Null means inherit from the parent; once set, it overrides the parent for good, because
     * setEnabled cannot put null back.
     */
    private Boolean _enabled;
    /**
     * Null means inherit; passing null to setStrategy restores inheritance.
     */
    private Strategy _strategy;

    public LogImpl(String tag, Log parentLog, Function2<? super String, ? super Log, ? extends Log> factory) {
        this.tag = tag;
        this.parentLog = parentLog;
        this.factory = (Function2<String, Log, Log>) factory;
    }

    // Default-argument constructor: bit 2 of the mask leaves parentLog unset
    public LogImpl(String tag, Log parentLog, Function2 factory, int defaultsMask, DefaultConstructorMarker marker) {
        this(tag, (defaultsMask & 2) != 0 ? null : parentLog, factory);
    }

    @Override
    public boolean getEnabled() {
        // Own flag first, then the parent's; a root with no flag is disabled. Example: a child
        // never set, under a parent set to true, reports true.
        Boolean enabled = _enabled != null ? _enabled : parentLog == null ? null : parentLog.getEnabled();
        return Intrinsics.areEqual(enabled, true);
    }

    @Override
    public void setEnabled(boolean value) {
        _enabled = value;
    }

    @Override
    public Strategy getStrategy() {
        Strategy strategy = _strategy;
        Strategy result = strategy == null || (strategy = _strategy) == null ?
                (parentLog == null ? null : parentLog.getStrategy()) :
                strategy;
        // A root with no strategy of its own falls back to the default strategy from LogKt.
        return result == null ? LogKt.getDEFAULT_LOG_STRATEGY() : result;
    }

    @Override
    public void setStrategy(Strategy strategy) {
        _strategy = strategy;
    }

    private final void prepareLog(Priority priority, String message, Throwable throwable) {
        // A call with both message and throwable null is dropped; a null message that comes with a
        // throwable is sent as an empty string.
        if (getEnabled() && (throwable != null || message != null)) {
            getStrategy().log(priority, tag, message != null ? message : "", throwable);
        }
    }

    @Override
    public void v(String message, Throwable throwable) {
        prepareLog(Priority.VERBOSE, message, throwable);
    }

    @Override
    public void d(String message, Throwable throwable) {
        prepareLog(Priority.DEBUG, message, throwable);
    }

    @Override
    public void i(String message, Throwable throwable) {
        prepareLog(Priority.INFO, message, throwable);
    }

    @Override
    public void w(String message, Throwable throwable) {
        prepareLog(Priority.WARN, message, throwable);
    }

    @Override
    public void e(String message, Throwable throwable) {
        prepareLog(Priority.ERROR, message, throwable);
    }

    @Override
    public void wtf(String message, Throwable throwable) {
        prepareLog(Priority.ASSERT, message, throwable);
    }

    @Override
    public Log get(String name) {
        // Child tags join names with a colon, e.g. tag "app" and name "net" give "app:net", and
        // each further get appends another segment.
        return factory.invoke(tag + ":" + name, this);
    }
}
