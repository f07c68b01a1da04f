/*
 * Posts runnables on a Looper's thread after a delay, tagged with a token.
 */
package com.ixtavex.ypos.terminal.common.misc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class DelayedHandler extends Handler
{
  public DelayedHandler(Looper looper)
  {
    super(looper);
  }

  public void postDelayedSafely(Runnable r, int delay, Object token)
  {
    // A negative delay is clamped to 0, so -50 runs as soon as possible. The time is on the uptime
    // clock that Handler.postAtTime expects.
    if (delay < 0)
      delay = 0;

    final long SystemClock_uptimeMillis = SystemClock.uptimeMillis();

    final long when = SystemClock_uptimeMillis + delay;

    postAtTime(r, token, when);
  }
}
