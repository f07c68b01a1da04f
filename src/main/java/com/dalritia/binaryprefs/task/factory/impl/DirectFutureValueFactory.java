/*
 * Builds DirectFutureValue wrappers. Each of their accessors blocks on the Future with a plain
 * get(), so an interrupt of the waiting thread ends the wait early as a failure.
 */
package com.dalritia.binaryprefs.task.factory.impl;

import com.dalritia.binaryprefs.task.factory.FutureValueFactory;
import com.dalritia.binaryprefs.task.future.FutureValue;
import com.dalritia.binaryprefs.task.future.impl.DirectFutureValue;
import com.dalritia.binaryprefs.error.ErrorReporter;

import java.util.concurrent.Future;

public final class DirectFutureValueFactory implements FutureValueFactory {

    @Override
    public <T> FutureValue<T> create(Future<T> future, ErrorReporter handler) {
        return new DirectFutureValue<T>(future, handler);
    }
}
