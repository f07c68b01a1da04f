/*
 * Declares an interface that runs actions either immediately or after a delay, passing the result
 * to a success callback or the error to a failure callback; each callback does nothing unless one
 * is supplied.
 */
package com.zalsavel.android.auth.executor

public interface Executor {
    public fun isIdle(): Boolean
    public fun <T> execute(
        action: () -> T,
        onSuccess: (T) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    )

    public fun execute(
        action: () -> Unit,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    )

    public fun <T> schedule(
        action: () -> T,
        delay: Long,
        onSuccess: (T) -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    )

    public fun schedule(
        action: () -> Unit,
        delay: Long,
        onSuccess: () -> Unit = {},
        onFailure: (Throwable) -> Unit = {},
    )

    public companion object {
        // Each call constructs a new ExecutorImpl rather than returning a shared one.
        public fun create(): Executor = ExecutorImpl()
    }
}
