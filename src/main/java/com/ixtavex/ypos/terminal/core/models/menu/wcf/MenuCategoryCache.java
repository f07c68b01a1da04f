/*
 * Category settings: display order, group flag, parent id, course and image id.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class MenuCategoryCache {
  public String categoryId;
  public int displayOrder;
  public boolean isGroup;
  public String parentId;
  public int course;
  public String imageId;
}
