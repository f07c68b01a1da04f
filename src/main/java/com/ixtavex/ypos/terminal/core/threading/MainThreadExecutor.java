/*
 * Adapts main-thread dispatch to Executor, so code taking an Executor runs its tasks through
 * ThreadUtils.runOnMainThread.
 */
package com.ixtavex.ypos.terminal.core.threading;

import com.ixtavex.ypos.terminal.common.util.ThreadUtils;

import java.util.concurrent.Executor;

public class MainThreadExecutor implements Executor
{
    @Override
    public void execute(Runnable command)
    {
        ThreadUtils.runOnMainThread(command);
    }

    @Override
    public String toString()
    {
        return "MainThreadExecutor";
    }
}
