/*
 * Links a modifier group id to a menu item id.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class ModifierGroup2MenuItemCache {
  public String menuItemId;
  public String modifierGroupId;
}
