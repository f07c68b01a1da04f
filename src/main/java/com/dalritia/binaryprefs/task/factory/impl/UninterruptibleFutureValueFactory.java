/*
 * Builds UninterruptibleFutureValue wrappers. Their accessors keep waiting through thread
 * interrupts and give up only when the Future itself fails or is cancelled.
 */
package com.dalritia.binaryprefs.task.factory.impl;

import com.dalritia.binaryprefs.task.factory.FutureValueFactory;
import com.dalritia.binaryprefs.task.future.FutureValue;
import com.dalritia.binaryprefs.task.future.impl.UninterruptibleFutureValue;
import com.dalritia.binaryprefs.error.ErrorReporter;

import java.util.concurrent.Future;

public final class UninterruptibleFutureValueFactory implements FutureValueFactory {

    @Override
    public <T> FutureValue<T> create(Future<T> future, ErrorReporter handler) {
        return new UninterruptibleFutureValue<T>(future, handler);
    }

}
