/*
 * Builds the modifier groups of one menu item from a MenuCache, each group holding the common
 * modifiers that belong to it, and answers quantity-limit questions about a group.
 * buildModifierGroups follows the group-to-item links for the item and looks up each linked group.
 * It collects and sorts that group's modifiers, then sorts the groups by display order. The
 * serialized field names also let Gson map the class.
 */
package com.ixtavex.ypos.terminal.store.model;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.core.models.CommonModifier;
import com.ixtavex.ypos.terminal.core.models.Image;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.CommonModifierCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.ModifierGroup2MenuItemCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.ModifierGroupsCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A modifier group of a menu item together with its modifiers.
 */
public class ModifierGroupItem {

    @SerializedName("image") public Image image;
    @SerializedName("name") public String name;
    @SerializedName("modifierGroupId") public String modifierGroupId;
    /**
     * Current selection count, checked against maxQuantity in hasRemainingCapacity. It starts at
     * 0.
     */
    @SerializedName("quantity") public int quantity = 0;
    @SerializedName("displayOrder") public Integer displayOrder;
    @SerializedName("maxQuantity") public Integer maxQuantity;
    @SerializedName("minQuantity") public Integer minQuantity;
    @SerializedName("freeQuantity") public Integer freeQuantity;

    @SerializedName("children") public List<CommonModifier> children;

    private static final Comparator<ModifierGroupItem> displayOrderComparator = (lhs, rhs) -> compareByDisplayOrder(lhs, rhs);

    public ModifierGroupItem(String modifierGroupId, String name, Integer displayOrder, Integer maxQuantity, Integer minQuantity, Integer freeQuantity, String imageId, Boolean hasRecipes, Integer sortOrder, List<CommonModifier> children) {
        image = new Image(imageId);
        this.modifierGroupId = modifierGroupId;
        this.name = name;
        this.displayOrder = displayOrder;
        this.maxQuantity = maxQuantity;
        this.minQuantity = minQuantity;
        this.freeQuantity = freeQuantity;
        this.children = children;
    }

    public static ArrayList<ModifierGroupItem> buildModifierGroups(MenuCache cache, String mfiId) {
        ArrayList<ModifierGroupItem> modifierGroupItems = new ArrayList<>();

        for (ModifierGroup2MenuItemCache modifierGroup2MenuItemCache : cache.modifierGroup2MenuItem) {
            // Every link is scanned, and only those for the given menu item id are used.
            if (modifierGroup2MenuItemCache.menuItemId.equals(mfiId)) {
                String mgId = modifierGroup2MenuItemCache.modifierGroupId;
                ModifierGroupsCache modifierGroupCache = cache.modifierGroups.get(mgId);
                // A link to a group that is not in the cache is logged and skipped, so the rest of
                // the build goes on.
                if (modifierGroupCache == null) {
                    AppLogger.logException(new RuntimeException("Missing ModifierGroupsCache in MenuCache for id: " + mgId));
                    continue;
                }

                List<CommonModifier> modifiers = new ArrayList<>();

                // All common modifiers are scanned for each matching link, so the cost grows with
                // links times modifiers.
                for (CommonModifierCache mf : cache.commonModifiers.values()) {
                    if (mf.groupId.equals(modifierGroupCache.id)) {
                        modifiers.add(new CommonModifier(mf, cache));
                    }
                }
                // Groups that end up with no modifiers are left out of the result.
                if (!modifiers.isEmpty()) {
                    Collections.sort(modifiers, RecipeItemCache.COMPARATOR_RECIPE_ITEM_CACHE);

                    ModifierGroupItem item = new ModifierGroupItem(modifierGroupCache.id, modifierGroupCache.name, modifierGroupCache.displayOrder, modifierGroupCache.maxQuantity, modifierGroupCache.minQuantity, modifierGroupCache.freeQuantity, modifierGroupCache.imageId, true, modifierGroupCache.displayOrder, modifiers);
                    modifierGroupItems.add(item);
                }
            }
        }
        // Every group's displayOrder must be non-null for this sort, because compareTo unboxes it.
        Collections.sort(modifierGroupItems, displayOrderComparator);
        return modifierGroupItems;
    }

    public Integer getMinQuantity() {
        // A missing minimum is reported as 0.
        if (minQuantity == null) {
            return 0;
        }
        return minQuantity;
    }

    public Integer getMaxQuantity() {
        // Returns null unchanged, unlike getMinQuantity, so callers must handle an unset maximum.
        return maxQuantity;
    }

    public boolean hasNoMinimum() {
        // True when the minimum is unset, zero or negative.
        return minQuantity == null || minQuantity <= 0;
    }

    public boolean hasRemainingCapacity() {
        // An unset or zero maximum means no limit. Example: with max 3, quantity 2 gives true and
        // quantity 3 gives false.
        return maxQuantity == null || maxQuantity == 0 || quantity < maxQuantity;
    }

    private static int compareByDisplayOrder(ModifierGroupItem lhs, ModifierGroupItem rhs) {
        // Orders groups by ascending displayOrder.
        return lhs.displayOrder.compareTo(rhs.displayOrder);
    }
}
