/*
 * Lists how an order was paid. Each value has a Gson code, 0 to 6 or the placeholders -1 and -2,
 * plus a name string and an icon. Values are derived from a TenderType through its PaymentType, or
 * directly from a PaymentType. isActualValue separates real payment methods from placeholders.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;

public enum PaidByStatus
{
  @SerializedName("0")
  NOT_SELECTED(R.string.select_payment_type, R.drawable.ic_bill),
  @SerializedName("1")
  CASH(R.string.cash, R.drawable.ic_bill),
  @SerializedName("2")
  CREDIT_CARD(R.string.card, R.drawable.ic_card),
  @SerializedName("3")
  GIFT_CARD(R.string.gift_card, R.drawable.ic_card),
  /**
   * The name is chosen by BuildFlags.isBleu() when the enum initializes; getNameResId checks the
   * flag again at call time.
   */
  @SerializedName("4")
  MOBILE(BuildFlags.isBleu() ? R.string.bleu : R.string.mobile, R.drawable.ic_bill),
  @SerializedName("5")
  MULTIPLE(R.string.multiple, R.drawable.ic_bill),
  @SerializedName("6")
  CUSTOM(R.string.custom_paid, R.drawable.ic_bill),
  @SerializedName("-1")
  LATER(R.string.pay_later, R.drawable.ic_bill),
  @SerializedName("-2")
  UNKNOWN(R.string.unknown, R.drawable.ic_bill);


  private int nameResId;
  public int iconResId;

  PaidByStatus(int nameResId, int iconResId)
  {
    this.setNameResId(nameResId);
    this.iconResId = iconResId;
  }

  /**
   * A null tender gives UNKNOWN; any other tender goes through PaymentType.toPaidByStatus.
   */
  public static PaidByStatus getFromTenderType(TenderType tenderType)
  {
    if (tenderType == null)
      return UNKNOWN;

    return tenderType.toPaymentType().toPaidByStatus();
  }

  /**
   * Every PaymentType constant has a case; any other value is logged and returns CASH. A null
   * argument throws NullPointerException in the switch.
   */
  public static PaidByStatus getFromPaymentType(PaymentType paymentType)
  {
    switch (paymentType)
    {
      case CASH:
        return CASH;
      case CARD:
        return CREDIT_CARD;
      case MOBILE:
        return MOBILE;
      case GIFT_CARD:
        return GIFT_CARD;
      case CUSTOM:
        return CUSTOM;
    }
    AppLogger.logException(new PosFailThrowable("getFromPaymentType not found for " + paymentType));
    return CASH;
  }

  /**
   * False only for LATER, NOT_SELECTED and UNKNOWN.
   */
  public boolean isActualValue()
  {
    return this != LATER && this != PaidByStatus.NOT_SELECTED && this != PaidByStatus.UNKNOWN;
  }

  public int getNameResId()
  {
    if (this == PaidByStatus.MOBILE && BuildFlags.isBleu())
      return R.string.bleu;
    else
      return nameResId;
  }

  public void setNameResId(int nameResId)
  {
    this.nameResId = nameResId;
  }
}
