/*
 * Links a menu item to a tax, with an orderTypes value and both version ids.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class MenuItem2TaxCache {
  public String menuItemId;
  public String taxId;
  public int orderTypes;
  public String taxVersionId;
  public String menuItemVersionId;
}
