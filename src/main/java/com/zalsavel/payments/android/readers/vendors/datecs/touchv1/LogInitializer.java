/*
 * Supplies the child log named "Transport" of the Datecs Touch V1 log, built on demand; one shared
 * instance serves as a lazy initializer.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.util.Log;

import kotlin.jvm.functions.Function0;

final class LogInitializer implements Function0<Log> {

    static final LogInitializer INSTANCE = new LogInitializer();

    private LogInitializer() {}

    @Override
    public Log invoke() {
        return DatecsReaderTouchV1Kt.getDatecsReaderTouchV1(Log.Companion).get("Transport");
    }
}
