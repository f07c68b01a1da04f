/*
 * Adds ids and group quantity limits to the shared price and stock fields. Its getName returns
 * null, so for this class the inherited name helpers show RequestCodes.NO_NAME.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

public class RelatedModifiersCache extends RecipeItemCache {

    public String parentId;
    public String menuItemId;
    public String id;
    public boolean isRequired;
    public boolean isContainer;
    public String groupId;
    public String versionId;
    public boolean noChoice;
    public int groupFreeQuantity;
    public int groupMinQuantity;
    public int groupMaxQuantity;
    public int maxQuantity;
    public int viewNumber;

    @Override
    protected String getName() {
        return null;
    }
}
