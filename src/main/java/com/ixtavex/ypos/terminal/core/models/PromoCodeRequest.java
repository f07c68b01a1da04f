/*
 * Carries a single promo code string, set by its one constructor.
 */
package com.ixtavex.ypos.terminal.core.models;

public class PromoCodeRequest
{
  public String promoCode;

  public PromoCodeRequest(String promoCode)
  {
    this.promoCode = promoCode;
  }
}
