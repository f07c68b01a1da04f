/*
 * Builds a tree of the related modifiers offered for one menu item. A node comes either from a
 * plain MenuItem, with fixed defaults, or from a cached related-modifier record. The static from
 * method gathers the cached records for one menu item, sorts them, attaches each record to its
 * parent, and returns only the roots. The getters derive the minimum group quantity, whether a
 * group is optional, and whether more units may be added. The equals and hashCode methods use
 * relatedModifierId only.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RelatedModifiersCache;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class RelatedModifier extends RecipeItemCache {
    //region Public Fields
    public String relatedModifierId;
    public String parentId;
    public String relatedModifierVersionId;
    public VersionIds relatedModifierVersionIds;
    public String menuItemId;
    public String name;
    public Image image;

    public Integer maxQuantity;
    public int quantity = 0;
    public String groupId;
    public Integer groupMinQuantity;
    public Integer groupFreeQuantity;
    public Integer groupMaxQuantity;
    public Boolean noChoice;
    public Boolean isRequired;
    public Integer viewNumber;
    public List<RelatedModifier> children;

    public boolean isContainer;
    public BigDecimal containerWeight;
    //endregion

    //region Constructors
    public RelatedModifier(MenuItem mi, int restRelatedModsGroupMaxQty,
                           String restRelatedModsGroupId, int viewNumber) {
        super();

        // The price is always zero here, whatever price the MenuItem carries.
        price = BigDecimal.ZERO;

        // With a null MenuItem, the ids, name and item fields stay unset, but all the defaults
        // below are still applied.
        if (mi != null) {
            imageId = mi.imageId;
            if(imageId != null) {
                image = new Image(imageId);
            }
            displayOrder = mi.displayOrder;
            isStopped = mi.isStopped;
            isOpenPrice = mi.isOpenPrice;
            setUom(mi.getUomSafe());
            priceListItemVersionId = mi.priceListItemVersionId;
            availableAmount = mi.availableAmount;

            // Concatenates the menu item id with the view position, so "abc" at position 3 becomes
            // "abc3". The same menu item shown at two positions therefore gets two distinct ids,
            // and equals treats them as different nodes.
            relatedModifierId = mi.menuItemId + viewNumber;
            menuItemId = mi.menuItemId;
            relatedModifierVersionId = mi.menuItemId;

            name = mi.name;
        }

        // MenuItem-based nodes are not measurable, have no parent, have no per-item limit, and
        // belong to an optional, non-required group.
        measurable = false;

        parentId = null;
        maxQuantity = Integer.MAX_VALUE;

        groupId = restRelatedModsGroupId;

        noChoice = true;
        groupMaxQuantity = restRelatedModsGroupMaxQty;
        isRequired = false;

        this.viewNumber = viewNumber;

        children = new ArrayList<>();

        if (groupMaxQuantity > 0) {
            quantity = 0;
        }
    }

    public RelatedModifier(RelatedModifiersCache relatedModifiersCache, String menuItemId, String name) {
        super(relatedModifiersCache);

        relatedModifierId = relatedModifiersCache.id;
        this.menuItemId = menuItemId;
        parentId = relatedModifiersCache.parentId;
        relatedModifierVersionId = relatedModifiersCache.versionId;
        this.name = name;

        this.maxQuantity = relatedModifiersCache.maxQuantity;
        this.groupId = relatedModifiersCache.groupId;
        this.noChoice = relatedModifiersCache.noChoice;
        this.groupMaxQuantity = relatedModifiersCache.groupMaxQuantity;
        this.groupMinQuantity = relatedModifiersCache.groupMinQuantity;
        this.groupFreeQuantity = relatedModifiersCache.groupFreeQuantity;
        this.isRequired = relatedModifiersCache.isRequired;
        this.viewNumber = relatedModifiersCache.viewNumber;
        children = new ArrayList<>();
        // Unboxes groupMaxQuantity, so a null value copied from the cache would throw a
        // NullPointerException here.
        if (groupMaxQuantity > 0) {
            quantity = 0;
        }

        this.containerWeight = relatedModifiersCache.measuredAmount;
        this.isContainer = relatedModifiersCache.isContainer;
    }
    //endregion

    //region Protected Methods
    @Override
    protected String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RelatedModifier that = (RelatedModifier) o;
        // Identity depends only on relatedModifierId. Two nodes with the same id but different
        // quantities or children are equal.
        return Objects.equals(relatedModifierId, that.relatedModifierId);
    }

    @Override
    public int hashCode() {
        return relatedModifierId != null ? relatedModifierId.hashCode() : 0;
    }
    //endregion

    //region Public Methods (Domain)
    public static List<RelatedModifier> from(MenuCache menuCache, String menuItemId) {
        List<RelatedModifier> relatedModifiers = new ArrayList<>();
        // find related modifiers by menuItemId
        for (RelatedModifiersCache relatedModifiersCache : menuCache.relatedModifiers.values()) {
            // Calls equals on the cached record's menuItemId, so every cached record must have a
            // non-null menuItemId.
            if(relatedModifiersCache.menuItemId.equals(menuItemId)){
                // The language entry is used without a null check, so every matched record id must
                // have a name entry in the cache.
                LanguageCache relatedModifierLanguageCache = menuCache.getNameDescriptionPair(relatedModifiersCache.id);
                RelatedModifier part = new RelatedModifier(relatedModifiersCache, menuItemId, relatedModifierLanguageCache.name);
                part.image = new Image(relatedModifiersCache.imageId);
                // Bundles the record's version id, the language version id and the price-list
                // version id, in that order.
                part.relatedModifierVersionIds = new VersionIds(part.relatedModifierVersionId, relatedModifierLanguageCache.recipeItemsLanguageVersionId, relatedModifiersCache.priceListItemVersionId);
                relatedModifiers.add(part);
            }
        }

        // set hierarchy with parent/children
        Collections.sort(relatedModifiers, COMPARATOR_RECIPE_ITEM_CACHE);
        // Collects every node that names a parent. Each such node is later removed from the
        // top-level list.
        List<RelatedModifier> nullableParents = new ArrayList<>();
        // Uses a nested scan, which is quadratic in the number of records. Because the list was
        // sorted first, children are appended to their parent in comparator order. A child
        // attaches to the first node whose id matches its parentId.
        for (int i = 0; i < relatedModifiers.size(); i++) {
            RelatedModifier candidate = relatedModifiers.get(i);
            if (candidate.parentId != null) {
                boolean parentFound = false;
                for (int j = 0; j < relatedModifiers.size(); j++) {
                    RelatedModifier maybeParent = relatedModifiers.get(j);
                    if (maybeParent.relatedModifierId.equals(candidate.parentId)) {
                        parentFound = true;
                        if (maybeParent.children == null) {
                            maybeParent.children = new ArrayList<>();
                        }
                        maybeParent.children.add(candidate);
                        break;
                    }
                }
                // The node is queued for removal even when no parent matched. An orphan is
                // therefore dropped from the result and only logged.
                nullableParents.add(candidate);
                if (!parentFound) {
                    String message = "Inconsistency in menu cache detect: parent for " + candidate.relatedModifierId + " " + candidate.name + " not found, parentId: " + candidate.parentId;
                    AppLogger.logException(new PosFailThrowable(message));
                }
            }
        }

        // remove children from list leaving just root parents
        relatedModifiers.removeAll(nullableParents);

        return relatedModifiers;
    }
    //endregion

    //region Public Getters/Setters
    public Integer getGroupMinQuantity() {
        // Examples: a minimum of 2 gives 2; a minimum that is null or 0 with noChoice false gives
        // 1; any other case gives 0.
        if (groupMinQuantity != null && groupMinQuantity != 0) {
            return groupMinQuantity;
        }

        if (noChoice != null && !noChoice) {
            return 1;
        }

        return 0;
    }

    public Integer getGroupMaxQuantity() {
        return groupMaxQuantity;
    }

    /**
     * A group is optional only when noChoice is true. A null value counts as required.
     */
    public boolean getGroupIsOptional() {
        if (noChoice != null) {
            return noChoice;
        }

        return false;
    }

    public boolean quantityLessMaxQuantity() {
        // A null or zero maximum means there is no limit. With a maximum of 3, a quantity of 2
        // returns true and a quantity of 3 returns false.
        return maxQuantity == null || maxQuantity == 0 || quantity < maxQuantity;
    }

    public boolean isNonPlural() {
        // Only an exact maximum of 1 counts as non-plural. A null or zero maximum, which means
        // unlimited, does not.
        return maxQuantity != null && maxQuantity == 1;
    }
    //endregion
}
