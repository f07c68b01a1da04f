/*
 * Holds one promo code string; the no-argument constructor leaves it null.
 */
package com.ixtavex.ypos.terminal.core.models;

public class PromoCode
{
  public String promoCode;

  public PromoCode()
  {
  }

  public PromoCode(String promoCode)
  {
    this.promoCode = promoCode;
  }
}
