/*
 * Charge attached to a tender, with absolute, percent, tender-bound and minimum amounts as
 * BigDecimal; MenuCacheWCFDict removes any charge whose tenderType is null.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.ixtavex.ypos.terminal.core.models.TenderType;

import java.math.BigDecimal;

public class ExtraCharge {
  public TenderType tenderType;
  public String tenderId;
  public BigDecimal absoluteExtraCharge, percentExtraCharge;
  public BigDecimal tenderAmountUpperBound, tenderAmountLowerBound;
  public BigDecimal minimumExtraCharge;

  public boolean isInvalid() {
    return tenderType == null;
  }
}
