/*
 * Links a menu category id to an availability id; fillMaps groups rows per category.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class MenuCategory2AvailabilityCache {
  public String menuCategoryId;
  public String availabilityId;
}
