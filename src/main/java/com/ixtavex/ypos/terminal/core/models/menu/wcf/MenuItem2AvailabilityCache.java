/*
 * Links a menu item id to an availability id; fillMaps groups rows per item.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class MenuItem2AvailabilityCache {
  public String menuItemId;
  public String availabilityId;
}
