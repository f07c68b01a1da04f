/*
 * Sums the line prices of a cart's item list, grouped under the order's MVGroupKey, into one
 * total. The note and the taxable and discounted flags sit beside the list as plain fields.
 */
package com.ixtavex.ypos.terminal.store.cart;

import com.ixtavex.ypos.terminal.store.groupkey.MVGroupKey;

import java.math.BigDecimal;
import java.util.List;

public class CartTotals {
  public final MVGroupKey order;
  public final List<ListItem> items;
  public String note;
  public boolean taxable;
  public boolean discounted;

  public CartTotals(MVGroupKey order, List<ListItem> items) {
    this.order = order;
    this.items = items;
  }

  /**
   * Each line adds price × quantity of its related modifier, or of its common modifier if there is
   * no related one. For example, 2.50 × 3 adds 7.50. Lines with neither add nothing, and an empty
   * list gives zero.
   */
  public BigDecimal computeTotal() {
    BigDecimal total = BigDecimal.ZERO;
    for (int i = 0; i < items.size(); i++) {
      ListItem li = items.get(i);
      BigDecimal price = null;
      // The related modifier wins when a line has both, so a line is never counted twice.
      if (li.relatedModifier != null) {
        price = li.relatedModifier.price.multiply(BigDecimal.valueOf(li.relatedModifier.quantity));
      } else if (li.commonModifier != null) {
        price = li.commonModifier.price.multiply(BigDecimal.valueOf(li.commonModifier.quantity));
      }
      if (price != null) {
        total = total.add(price);
      }
    }
    return total;
  }
}
