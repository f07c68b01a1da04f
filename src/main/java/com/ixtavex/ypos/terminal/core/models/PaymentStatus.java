/*
 * Maps the seven numeric payment-and-refund states read by Gson to a label and a large and small
 * icon. All four refunded combinations share one label and icon pair, so these fields alone cannot
 * tell them apart. DEFAULT_ICON, DEFAULT_ICON_SMALL and UNKNOWN_LABEL are separate constants
 * holding the unpaid icons and the unknown label.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;

public enum PaymentStatus
{
  @SerializedName("1")
  FULL_PAID_NOT_REFUNDED(R.string.payment_status_paid, R.drawable.ic_status_paid, R.drawable.ic_status_paid_small),

  @SerializedName("2")
  NOT_PAID_NOT_REFUNDED(R.string.payment_status_unpaid, R.drawable.ic_status_unpaid, R.drawable.ic_status_unpaid_small),

  @SerializedName("3")
  FULL_PAID_FULL_REFUNDED(R.string.payment_status_refunded, R.drawable.ic_status_refund, R.drawable.ic_status_refund_small),

  @SerializedName("4")
  FULL_PAID_PART_REFUNDED(R.string.payment_status_refunded, R.drawable.ic_status_refund, R.drawable.ic_status_refund_small),

  @SerializedName("5")
  PART_PAID_FULL_REFUNDED(R.string.payment_status_refunded, R.drawable.ic_status_refund, R.drawable.ic_status_refund_small),

  @SerializedName("6")
  PART_PAID_PART_REFUNDED(R.string.payment_status_refunded, R.drawable.ic_status_refund, R.drawable.ic_status_refund_small),

  @SerializedName("7")
  PART_PAID_NOT_REFUNDED(R.string.payment_status_part_paid, R.drawable.ic_status_part_paid, R.drawable.ic_status_part_paid_small);

  /**
   * Unlike the icon fields this is not final; enum constants are single shared instances, so
   * reassigning it changes the label for every user.
   */
  public int nameRes;
  public final int iconResId;
  public final int iconSmallResId;

  public static final int DEFAULT_ICON = R.drawable.ic_status_unpaid;
  public static final int DEFAULT_ICON_SMALL = R.drawable.ic_status_unpaid_small;
  public static final int UNKNOWN_LABEL = R.string.unknown;

  PaymentStatus(int nameRes, int iconId, int iconSmallId)
  {
    this.iconSmallResId = iconSmallId;
    this.nameRes = nameRes;
    this.iconResId = iconId;
  }
}
