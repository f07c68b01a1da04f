/*
 * A blocking view of an asynchronous result, with default, throwing and success-check accessors.
 */
package com.dalritia.binaryprefs.task.future;

public interface FutureValue<T> {

    T getOrDefault(T defaultValue);

    T getOrThrow();

    void await();

    boolean isSuccessful();

}
