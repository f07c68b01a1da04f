/*
 * Plain counters of network requests, with an average response time and a printable report.
 */
package com.ixtavex.ypos.terminal.common.util;

import java.util.Locale;

public class NetworkStats {
  public int successfulRequests;
  public int failedRequests;
  public int totalRequests;
  public int totalResponseTime;

  public float getAverageResponseTime() {
    // With no successes the average is 0 instead of a division by zero; for example, 450 ms over 3
    // successes reports 150.00ms.
    if (successfulRequests > 0) {
      return (float) totalResponseTime / successfulRequests;
    }
    return 0;
  }

  public String toReportString() {
    return String.format(
        Locale.US,
        "Network stats: \ntotal requests: %s \nsuccessful requests: %s \nfailed due network: %s \naverage successful response time: %.2fms\n\n",
        totalRequests,
        successfulRequests,
        failedRequests,
        getAverageResponseTime());
  }
}
