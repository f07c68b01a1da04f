/*
 * Kind of payment transaction, read and written by Gson as 0, 1 or 2.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;

public enum PaymentTransactionType
{
  @SerializedName("0")
  PAYMENT,
  @SerializedName("1")
  REFUND,
  @SerializedName("2")
  PARTIAL_PAYMENT;
}
