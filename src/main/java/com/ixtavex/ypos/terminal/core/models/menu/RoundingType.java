/*
 * Rounding modes that Gson reads from the numeric strings "1" to "4", each keeping that same
 * number in apiVal.
 */
package com.ixtavex.ypos.terminal.core.models.menu;

import com.google.gson.annotations.SerializedName;

public enum RoundingType {
  @SerializedName("1")
  Up(1),
  @SerializedName("2")
  Down(2),
  @SerializedName("3")
  AwayFromZero(3),
  @SerializedName("4")
  ZeroOr5(4);

  public final int apiVal;

  RoundingType(int apiVal) {
    this.apiVal = apiVal;
  }
}
