/*
 * Transfer form of a common modifier, built from either a CommonModifier or a Modifier. Equality
 * adds name and modifierId to the superclass comparison, and hashCode follows the same fields.
 * Ordering uses modifierId alone, so two instances that are not equal but share an id compare as
 * 0.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

public class CommonModifierDto extends RecipeItem implements Comparable<CommonModifierDto> {

    // @formatter:off
    public VersionIds commonModifierVersionIds;

    public String     name;
    public String     modifierId;
    public String     modifierVersionId;
    // @formatter:on

    public boolean    isContainer;
    public BigDecimal containerWeight;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        // Superclass fields are compared first, just as hashCode starts from super.hashCode().
        if (!super.equals(o)) {
            return false;
        }

        final CommonModifierDto anotherInstance = (CommonModifierDto) o;

        if ((name != null) ? !name.equals(anotherInstance.name) : (anotherInstance.name != null)) {
            return false;
        }
        return !((modifierId != null) ? !modifierId.equals(anotherInstance.modifierId) : (anotherInstance.modifierId != null));
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + ((name != null) ? name.hashCode() : 0);
        result = 31 * result + ((modifierId != null) ? modifierId.hashCode() : 0);
        return result;
    }

    /**
     * Both modifierId values must be non-null; otherwise compareTo throws a NullPointerException.
     */
    @Override
    public int compareTo(CommonModifierDto anotherInstance) {
        return modifierId.compareTo(anotherInstance.modifierId);
    }

    /**
     * Copies a menu modifier, taking the unit from getUomSafe and keeping the same VersionIds
     * object rather than a copy.
     */
    public static CommonModifierDto from(final CommonModifier iCommonModifier) {
        final CommonModifierDto dto = new CommonModifierDto();
        dto.name                    = iCommonModifier.name;
        dto.modifierId              = iCommonModifier.modifierId;
        dto.modifierVersionId       = iCommonModifier.modifierVersionId;
        dto.quantity                = iCommonModifier.quantity;
        dto.uom                     = iCommonModifier.getUomSafe();
        dto.measuredAmount          = iCommonModifier.measuredAmount;
        dto.userSpecifiedPrice      = iCommonModifier.userSpecifiedPrice;
        dto.commonModifierVersionIds= iCommonModifier.commonModifierVersionIds;
        dto.isContainer             = iCommonModifier.isContainer;
        dto.containerWeight         = iCommonModifier.containerWeight;
        return dto;
    }

    /**
     * This Modifier variant sets no uom and no modifierVersionId, sets userSpecifiedPrice to null,
     * and takes its version ids from modifierVersionIds.
     */
    public static CommonModifierDto from(final Modifier iCommonModifier) {
        final CommonModifierDto dto = new CommonModifierDto();
        dto.name                    = iCommonModifier.name;
        dto.modifierId              = iCommonModifier.modifierId;
        dto.quantity                = iCommonModifier.quantity;
        dto.measuredAmount          = iCommonModifier.measuredAmount;
        dto.userSpecifiedPrice      = null;
        dto.commonModifierVersionIds= iCommonModifier.modifierVersionIds;
        dto.isContainer             = iCommonModifier.isContainer;
        dto.containerWeight         = iCommonModifier.containerWeight;
        return dto;
    }

    /**
     * Returns the item version id from the bundle, or null when no bundle was set, for example
     * when the source modifier had none.
     */
    public String getCommonModifierVersionId() {
        if (commonModifierVersionIds != null) {
            return commonModifierVersionIds.itemVersionId;
        } else {
            return null;
        }
    }


}
