package com.ixtavex.ypos.terminal.core.helpers;

public class FeatureFlags {
  /**
   * Starts false until a caller assigns it.
   */
  public static boolean enabled;
}
