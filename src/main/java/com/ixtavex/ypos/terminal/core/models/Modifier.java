/*
 * Represents a modifier applied to a menu item, built from either a common-modifier or a
 * related-modifier DTO, with its price looked up on the given menu item and left at zero when
 * nothing matches. Equality and hashing use name, modifierId and quantity only, while sorting uses
 * modifierId alone.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.store.model.ModifierGroupItem;

import java.math.BigDecimal;

public class Modifier implements Comparable<Modifier> {
    private static final String NAMELESS_MODIFIER = "Nameless Modifier";

    public String priceListItemVersionId;
    public String name;
    public String modifierId;
    public String modifierVersionId;
    public ModifierType modifierType;
    public int quantity;
    public BigDecimal price;
    /**
     * Gson reads and writes this field under the JSON key "Weight" rather than its field name.
     */
    @SerializedName(value = "Weight")
    public BigDecimal measuredAmount;
    public UOM uom;
    public VersionIds modifierVersionIds;
    public boolean isContainer;
    public BigDecimal containerWeight;

    /**
     * Price is taken from a child of the menu item's modifier groups whose modifierId matches. The
     * break leaves only the inner loop, so a match in a later group overwrites one found earlier.
     * A null menu item or no match keeps the price at zero.
     */
    public Modifier(CommonModifierDto ld, MenuItem menuItem) {
        priceListItemVersionId = ld.priceListItemVersionId;
        name = ld.name;
        modifierId = ld.modifierId;
        modifierVersionId = ld.modifierVersionId;
        modifierType = ModifierType.COMMON_MODIFIER;
        price = BigDecimal.ZERO;
        quantity = ld.quantity;
        measuredAmount = ld.measuredAmount;
        uom = ld.uom;
        if (menuItem != null && !Utilities.isEmptyCollection(menuItem.modifierGroups)) {
            for (ModifierGroupItem mg : menuItem.modifierGroups) {
                if (mg.children == null) {
                    // A group with null children is skipped, so later groups are still
                    // checked.
                    continue;
                }
                for (CommonModifier cm : mg.children) {
                    if (Utilities.equalsSafe(cm.modifierId, modifierId)) {
                        price = cm.price;
                        break;
                    }
                }
            }
        }
        modifierVersionIds=ld.commonModifierVersionIds;
        isContainer=ld.isContainer;
        containerWeight=ld.containerWeight;
    }

    /**
     * Price comes from the menu item's related modifier with the same id, and stays zero when the
     * menu item is null or the lookup returns null.
     */
    public Modifier(RelatedModifierDto ld, MenuItem menuItem) {
        priceListItemVersionId = ld.priceListItemVersionId;
        name = ld.name;
        modifierId = ld.relatedModifierId;
        modifierVersionId = ld.relatedModifierVersionId;
        modifierType = ModifierType.RELATED_MODIFIER;
        quantity = ld.quantity;
        measuredAmount = ld.measuredAmount;
        uom = ld.uom;
        modifierVersionIds=ld.relatedModifierVersionIds;
        price = BigDecimal.ZERO;
        if (menuItem != null) {
            RelatedModifier rm = menuItem.findRelatedModifier(ld.relatedModifierId);
            if (rm != null) {
                price = rm.price;
            }
        }
        isContainer=ld.isContainer;
        containerWeight=ld.containerWeight;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Modifier modifier = (Modifier) o;

        // Price, type, version ids and weight play no part, so two modifiers that differ only in
        // those are equal; hashCode below uses the same three fields to stay consistent.
        if (quantity != modifier.quantity) return false;
        if (name != null ? !name.equals(modifier.name) : modifier.name != null) return false;
        return modifierId != null ? modifierId.equals(modifier.modifierId) : modifier.modifierId == null;
    }

    @Override
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (modifierId != null ? modifierId.hashCode() : 0);
        result = 31 * result + quantity;
        return result;
    }

    @Override
    public int compareTo(Modifier another) {
        // Unlike equals, this compares modifierId only, so modifiers with the same id but a
        // different quantity or name compare as 0. A null modifierId here throws
        // NullPointerException.
        return this.modifierId.compareTo(another.modifierId);
    }

    /**
     * Returns name and quantity of the modifier. If name is null, returns "Nameless Modifier x qty" instead.
     *
     * @return Name and quantity of the modifier. Never null.
     */
    public String getNameAndQtySafe() {
        String s = name != null ? name : NAMELESS_MODIFIER;
        return s + " x " + quantity;
    }
}
