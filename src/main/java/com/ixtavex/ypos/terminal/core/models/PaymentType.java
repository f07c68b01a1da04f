/*
 * Payment method with Gson codes 1 to 5 and a name resource; unlike PaidByStatus it has no
 * placeholder values.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;

public enum PaymentType
{
  @SerializedName("1")
  CASH(R.string.cash),
  @SerializedName("2")
  CARD(R.string.card),
  @SerializedName("3")
  GIFT_CARD(R.string.gift_card),
  @SerializedName("4")
  MOBILE(R.string.mobile),
  @SerializedName("5")
  CUSTOM(R.string.custom);

  private int nameResId;

  PaymentType(int nameResId)
  {
    this.nameResId = nameResId;
  }

  /**
   * Null-tolerant form of getNameResId: a null paymentType returns the unknown label.
   */
  public static int getNameResId(PaymentType paymentType)
  {
    return paymentType != null ? paymentType.nameResId : R.string.unknown;
  }

  /**
   * CASH, and any value without a case, returns PaidByStatus.CASH.
   */
  public PaidByStatus toPaidByStatus()
  {
    switch (this)
    {
      case CARD:
        return PaidByStatus.CREDIT_CARD;
      case MOBILE:
        return PaidByStatus.MOBILE;
      case GIFT_CARD:
        return PaidByStatus.GIFT_CARD;
      case CUSTOM:
        return PaidByStatus.CUSTOM;
    }
    return PaidByStatus.CASH;
  }

  public int getNameResId()
  {
    return nameResId;
  }
}
