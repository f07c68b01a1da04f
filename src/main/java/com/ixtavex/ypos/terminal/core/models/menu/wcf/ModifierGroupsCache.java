/*
 * Modifier group settings: name, minimum, maximum and free quantities, display order and image.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class ModifierGroupsCache {
  public String id;
  public String name;
  public int minQuantity;
  public int maxQuantity;
  public int freeQuantity;
  public int displayOrder;
  public String imageId;

}
