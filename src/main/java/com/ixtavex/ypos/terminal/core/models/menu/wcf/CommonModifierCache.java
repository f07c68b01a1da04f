/*
 * Common-modifier record adding id, group, container flag, version and selection limit to
 * RecipeItemCache; getName always returns null.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class CommonModifierCache extends RecipeItemCache {
  public String id;
  public String groupId;
  public boolean isContainer;
  public String versionId;
  public int maxNumberSelections;

  @Override
  protected String getName() {
    return null;
  }
}
