/*
 * Menu item record extending RecipeItemCache with type, category, codes, bit settings, printers
 * and points quota; getName always returns null.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class MenuItemCache extends RecipeItemCache {
  public MenuItemType type;
  /**
   * UPC and SKU are read from upper-case JSON keys.
   */
  @SerializedName(value = "UPC")
  public String upc;
  public int bitSettings;
  public int bitKitchenPrinters;
  public String menuCategoryId;
  public BigDecimal pointsQuota;
  public String menuItemId;
  public int course;
  @SerializedName(value = "SKU")
  public String sku;
  public String menuItemVersionId;

  @Override
  protected String getName() {
    return null;
  }
}
