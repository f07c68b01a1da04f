/*
 * Wraps a Future so that callers read its result by blocking on get() with no timeout. Failures
 * take one of two paths. await and getOrThrow wrap any exception, including interruption and
 * cancellation, in FileOperationException. getOrDefault and isSuccessful pass the exception to the
 * ErrorReporter and return a fallback instead.
 */
package com.dalritia.binaryprefs.task.future.impl;

import com.dalritia.binaryprefs.task.future.FutureValue;
import com.dalritia.binaryprefs.error.ErrorReporter;
import com.dalritia.binaryprefs.exception.FileOperationException;

import java.util.concurrent.Future;

public final class DirectFutureValue<T> implements FutureValue<T> {

    private final Future<T> future;
    private final ErrorReporter handler;

    public DirectFutureValue(Future<T> future, ErrorReporter handler) {
        this.future = future;
        this.handler = handler;
    }

    @Override
    public void await() {
        try {

            future.get();

        } catch (Exception e) {
            throw new FileOperationException(e);
        }
    }

    @Override
    public T getOrDefault(T defaultValue) {
        try {

            return future.get();

        } catch (Exception e) {
            // The reporter gets the raw exception before the default is returned. For example, it
            // may get an ExecutionException whose cause is the task's own error.
            handler.handle(e);
            return defaultValue;
        }
    }

    @Override
    public T getOrThrow() {
        try {

            return future.get();

        } catch (Exception e) {
            throw new FileOperationException(e);
        }
    }

    @Override
    public boolean isSuccessful() {
        try {

            future.get();
            return true;

        } catch (Exception e) {
            handler.handle(e);
            return false;
        }
    }
}
