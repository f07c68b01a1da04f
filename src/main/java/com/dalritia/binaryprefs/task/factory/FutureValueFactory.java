/*
 * Declares the one hook that turns a pending Future into a FutureValue tied to an error reporter.
 */
package com.dalritia.binaryprefs.task.factory;

import com.dalritia.binaryprefs.task.future.FutureValue;
import com.dalritia.binaryprefs.error.ErrorReporter;

import java.util.concurrent.Future;

public interface FutureValueFactory {

    <T> FutureValue<T> create(Future<T> future, ErrorReporter handler);
}
