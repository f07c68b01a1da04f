/*
 * Coupon data with triggers and awards kept as untyped maps; after loading, the validity dates are
 * moved to epoch milliseconds, and promo-code lookup goes to MenuCacheTreeHelper.
 */
package com.ixtavex.ypos.terminal.core.models.menu;

import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTreeHelper;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class Coupon {
  public String couponId;
  public String name;
  public DateTime validFromUtc, validToUtc;
  public long validFromUtcLong, validToUtcLong;
  public String imageId;
  public int priority;

  public List<Map> triggers;
  public List<Map> awards;

  /**
   * Moves each non-null DateTime into its long field and clears it, so a second call changes
   * nothing; a date that was null leaves its long at 0 unless it was set earlier.
   */
  public void fix() {
    if (validFromUtc != null) {
      validFromUtcLong = validFromUtc.getMillis();
      validFromUtc = null;
    }
    if (validToUtc != null) {
      validToUtcLong = validToUtc.getMillis();
      validToUtc = null;
    }
  }

  public String findPromoCode() {
    return MenuCacheTreeHelper.INSTANCE.findPromoCode(this, null);
  }
}
