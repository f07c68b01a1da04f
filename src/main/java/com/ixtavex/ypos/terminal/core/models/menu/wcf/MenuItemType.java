/*
 * Menu item kinds that Gson reads from "1" to "4"; an open-price BASIC_SALES_MODE item becomes the
 * tree's basicSaleItem.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.google.gson.annotations.SerializedName;

public enum MenuItemType {
  @SerializedName("1")
  COMMON,
  @SerializedName("2")
  ALCOHOL,
  @SerializedName("3")
  TOBACCO,
  @SerializedName("4")
  BASIC_SALES_MODE
}
