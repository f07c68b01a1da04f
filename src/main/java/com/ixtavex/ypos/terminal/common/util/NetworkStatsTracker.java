/*
 * Keeps one process-wide NetworkStats and offers methods that bump its counters.
 */
package com.ixtavex.ypos.terminal.common.util;

import java.io.IOException;

public class NetworkStatsTracker {
  private static NetworkStatsTracker instance;
  private final NetworkStats stats = new NetworkStats();

  public static NetworkStatsTracker getInstance() {
    NetworkStatsTracker localInstance = instance;
    if (localInstance == null) {
      synchronized (NetworkStatsTracker.class) {
        localInstance = instance;
        if (localInstance == null) {
          instance = localInstance = new NetworkStatsTracker();
        }
      }
    }
    return localInstance;
  }

  private NetworkStatsTracker() {}

  public void recordFailure(IOException e) {
    stats.failedRequests++;
  }

  /**
   * The long is cast to int before it is added. The average later divides this running total by
   * successfulRequests.
   */
  public void recordSuccess(long responseTimeMillis) {
    stats.totalResponseTime += (int) (responseTimeMillis);
    stats.successfulRequests++;
  }

  public void recordRequest() {
    stats.totalRequests++;
  }

  /**
   * Returns the live object, not a copy, so later records show up in it.
   */
  public NetworkStats getStats() {
    return stats;
  }
}
