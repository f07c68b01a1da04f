/*
 * Registers an observer for several notification ids at once, and removes it one id at a time.
 */
package com.ixtavex.ypos.terminal.common.misc;

import com.ixtavex.ypos.terminal.common.util.NotificationCenter;

public interface ObservationRegistry {
  void observe(NotificationCenter.NotificationObserver observer, int... notificationIds);

  void removeObservation(NotificationCenter.NotificationObserver observer, int notificationId);
}
