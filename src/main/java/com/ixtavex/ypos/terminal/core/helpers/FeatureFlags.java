package com.ixtavex.ypos.terminal.core.helpers;

public class FeatureFlags {
  /**
   * Starts false until a caller assigns it.
   */
  public static boolean enabled;

  /**
   * The kiosk's split cart, where each return to the menu adds the cart pane beside it; off in
   * this build, since landscape already shows that pane.
   */
  public static boolean isSplitCart() {
    return false;
  }
}
