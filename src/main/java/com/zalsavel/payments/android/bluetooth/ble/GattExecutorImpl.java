/*
 * Runs GATT tasks one at a time on the thread of a Handler's looper. schedule adds a task to a
 * queue shared across threads and, if the queue was empty before the add, posts runNext to the
 * handler. runNext takes one task and invokes it. If the task returns true, runNext posts itself
 * again. If it returns false, isBusy stays set until the looper thread calls tryRunNext, which
 * clears the flag and moves on. shutdown clears the handler and quits its looper, and after that
 * schedule, tryRunNext and executeDelayed do nothing.
 */
package com.zalsavel.payments.android.bluetooth.ble;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.Queue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class GattExecutorImpl implements GattTasksExecutor {
    /**
     * Read and written only from runNext and tryRunNext. Set after a polled task returns false and
     * cleared only by tryRunNext.
     */
    private boolean isBusy;
    /**
     * Set to null by shutdown from any thread. Every method copies it into a local before testing
     * it, so a shutdown that races with the check cannot null it between the test and the post.
     */
    private volatile Handler handler;
    /**
     * An ArrayDeque is not thread-safe, so every access goes through synchronized on this queue. A
     * task stays here only until runNext polls it.
     */
    private final Queue<Function0<Boolean>> tasks;

    public GattExecutorImpl(Handler handler) {
        this.handler = handler;
        this.tasks = new ArrayDeque<>();
    }

    @Override
    public void schedule(Function0<Boolean> task) {
        // Computed under the lock so that only one of two concurrent schedule calls sees a size of
        // 1 and posts runNext.
        boolean isFirst = true;
        synchronized (this.tasks) {
            this.tasks.add(task);
            if (this.tasks.size() != 1) {
                isFirst = false;
            }
        }
        // Only the first queued task kicks off processing; later ones wait for runNext
        if (isFirst) {
            Handler handler = this.handler;
            if (handler != null) {
                // Function reference to runNext, wrapped in a CallbackRunnable so it can be
                // posted. getName, getOwner and getSignature only describe the referenced method
                // for Kotlin reflection.
                final class RunNextFromSchedule extends FunctionReference implements Function0 {
                    RunNextFromSchedule(GattExecutorImpl executor) {
                        super(0, executor);
                    }

                    @Override
                    public final String getName() {
                        return "runNext";
                    }

                    @Override
                    public final KDeclarationContainer getOwner() {
                        return Reflection.getOrCreateKotlinClass(GattExecutorImpl.class);
                    }

                    @Override
                    public final String getSignature() {
                        return "runNext()V";
                    }

                    public final void runNextTask() {
                        ((GattExecutorImpl) this.receiver).runNext();
                    }

                    @Override
                    public Unit invoke() {
                        runNextTask();
                        return Unit.INSTANCE;
                    }
                }
                handler.post(new CallbackRunnable(new RunNextFromSchedule(this)));
            }
        }
    }

    @Override
    public void tryRunNext() {
        Handler handler = this.handler;
        if (handler != null) {
            // tryRunNext may only run on the looper thread that owns isBusy and runs tasks. Any
            // other thread gets an AssertionError. After shutdown the handler is null and the call
            // is silently ignored.
            if (Intrinsics.areEqual(Thread.currentThread(), handler.getLooper().getThread())) {
                // Clears the wait left by a task that returned false, so runNext can poll the next
                // one.
                this.isBusy = false;
                runNext();
            } else {
                throw new AssertionError();
            }
        }
    }

    /**
     * Reached only on the looper thread, either from a posted message or from tryRunNext. While
     * isBusy is set, calls do nothing and leave the queue untouched.
     */
    private final void runNext() {
        if (!this.isBusy) {
            Function0<Boolean> task;
            synchronized (this.tasks) {
                // The lock is released before the task runs, so other threads can keep scheduling
                // while it executes. An empty queue yields null and ends the chain.
                task = this.tasks.poll();
            }
            if (task != null) {
                // A true result means no callback will call tryRunNext, so another runNext is
                // posted. A false result waits for the callback's tryRunNext.
                if (task.invoke().booleanValue()) {
                    Handler handler = this.handler;
                    if (handler != null) {
                        // Same runNext reference as in schedule. Posting it, rather than calling
                        // runNext directly, lets each task start from its own looper message.
                        final class RunNextFromRunNext extends FunctionReference implements Function0 {
                            RunNextFromRunNext(GattExecutorImpl executor) {
                                super(0, executor);
                            }

                            @Override
                            public final String getName() {
                                return "runNext";
                            }

                            @Override
                            public final KDeclarationContainer getOwner() {
                                return Reflection.getOrCreateKotlinClass(GattExecutorImpl.class);
                            }

                            @Override
                            public final String getSignature() {
                                return "runNext()V";
                            }

                            public final void runNextTask() {
                                ((GattExecutorImpl) this.receiver).runNext();
                            }

                            @Override
                            public Unit invoke() {
                                runNextTask();
                                return Unit.INSTANCE;
                            }
                        }
                        handler.post(new CallbackRunnable(new RunNextFromRunNext(this)));
                    }
                } else {
                    // The next task is now held back until tryRunNext is called.
                    this.isBusy = true;
                }
            }
        }
    }

    @Override
    public void executeDelayed(long delayMillis, Function0<Unit> task) {
        Handler handler = this.handler;
        if (handler != null) {
            // The delay counts from now, on the same looper as the queued tasks. Nothing is posted
            // once shutdown has cleared the handler.
            handler.postDelayed(task != null ? new CallbackRunnable(task) : null, delayMillis);
        }
    }

    @Override
    public void shutdown() {
        Handler handler = this.handler;
        // Cleared before quitting, so calls that arrive from here on see null and return.
        this.handler = null;
        if (handler != null) {
            Looper looper = handler.getLooper();
            if (looper != null) {
                // Looper.quit discards pending messages, so any runNext posts and delayed tasks
                // still waiting never run.
                looper.quit();
            }
        }
    }
}
