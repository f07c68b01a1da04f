/*
 * Wraps a Future like DirectFutureValue, but all four accessors go through getUninterruptibly.
 * That method retries get() across interrupts until the call returns or throws a non-interrupt
 * exception. It then sets the thread's interrupt flag again if an interrupt arrived in the
 * meantime. await and getOrThrow turn failures into FileOperationException, while getOrDefault and
 * isSuccessful report them and return the fallback.
 */
package com.dalritia.binaryprefs.task.future.impl;

import com.dalritia.binaryprefs.task.future.FutureValue;
import com.dalritia.binaryprefs.error.ErrorReporter;
import com.dalritia.binaryprefs.exception.FileOperationException;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class UninterruptibleFutureValue<T> implements FutureValue<T> {

    private final Future<T> future;
    private final ErrorReporter handler;

    public UninterruptibleFutureValue(Future<T> future, ErrorReporter handler) {
        this.future = future;
        this.handler = handler;
    }

    @Override
    public void await() {
        try {

            getUninterruptibly(future);

        } catch (Exception e) {
            throw new FileOperationException(e);
        }
    }

    @Override
    public T getOrDefault(T defaultValue) {
        try {

            return getUninterruptibly(future);

        } catch (Exception e) {
            handler.handle(e);
            return defaultValue;
        }
    }

    @Override
    public T getOrThrow() {
        try {

            return getUninterruptibly(future);

        } catch (Exception e) {
            throw new FileOperationException(e);
        }
    }

    @Override
    public boolean isSuccessful() {
        try {

            getUninterruptibly(future);
            return true;

        } catch (Exception e) {
            handler.handle(e);
            return false;
        }
    }

    // Retries get() after interrupts and restores the interrupt flag afterwards.
    private static <V> V getUninterruptibly(Future<V> future) throws ExecutionException {
        boolean interrupted = false;

        Object result;
        try {
            while (true) {
                try {
                    result = future.get();
                    break;
                } catch (InterruptedException e) {
                    // Record the interrupt and loop again. A throwing get() leaves the flag
                    // cleared, so without this record the interrupt would be lost.
                    interrupted = true;
                }
            }
        } finally {
            // This runs on every exit, including an ExecutionException thrown after an interrupt.
            // That way the flag is restored before the exception reaches the caller's catch.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }

        }

        return (V) result;
    }
}
