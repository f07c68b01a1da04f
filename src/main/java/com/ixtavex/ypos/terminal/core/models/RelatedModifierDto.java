/*
 * Carries a chosen related modifier: a recipe line plus its id, version ids, name, container data,
 * parent link and view position. It is built either from all fields through the constructor or
 * from a Modifier through from. Equality, hashing and ordering depend only on relatedModifierId,
 * which overrides the field-based equality inherited from RecipeItem.
 */
package com.ixtavex.ypos.terminal.core.models;

import java.math.BigDecimal;

public class RelatedModifierDto extends RecipeItem implements Comparable<RelatedModifierDto> {
    //region Public Fields
    public String relatedModifierId;
    public String relatedModifierVersionId;
    public VersionIds relatedModifierVersionIds;
    public String name;
    public boolean isContainer;
    public BigDecimal containerWeight;
    public String parentId;

    public Integer viewNumber;
    //endregion

    //region Constructors
    public RelatedModifierDto(String name, String relatedModifierId, String relatedModifierVersionId,
                              VersionIds relatedModifierVersionIds, Integer quantity,
                              boolean isContainer, BigDecimal containerWeight, String parentId,
                              Integer viewNumber) {
        this.name = name;
        this.relatedModifierId = relatedModifierId;
        this.relatedModifierVersionId = relatedModifierVersionId;
        // The Integer quantity is unboxed into the inherited int field, so passing null throws.
        this.quantity = quantity;

        this.relatedModifierVersionIds = relatedModifierVersionIds;

        this.isContainer = isContainer;
        this.containerWeight = containerWeight;

        this.parentId = parentId;

        this.viewNumber = viewNumber;
    }

    public RelatedModifierDto() {
    }
    //endregion

    //region Public Methods (Domain)
    public static RelatedModifierDto from(Modifier modifier) {
        // Only the id, quantity, weight, version bundle and container data are copied. The name,
        // parentId, plain version id and viewNumber stay unset, and the user price is cleared
        // explicitly.
        RelatedModifierDto relatedModifier = new RelatedModifierDto();
        relatedModifier.relatedModifierId = modifier.modifierId;
        relatedModifier.quantity = modifier.quantity;
        relatedModifier.measuredAmount = modifier.measuredAmount;
        relatedModifier.userSpecifiedPrice = null;

        relatedModifier.relatedModifierVersionIds = modifier.modifierVersionIds;

        relatedModifier.isContainer = modifier.isContainer;
        relatedModifier.containerWeight = modifier.containerWeight;
        return relatedModifier;
    }
    //endregion

    //region Public Getters/Setters
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RelatedModifierDto that = (RelatedModifierDto) o;
        // Two records with the same id but different quantities or weights are equal, unlike the
        // parent RecipeItem class.
        return relatedModifierId != null ? relatedModifierId.equals(that.relatedModifierId) : that.relatedModifierId == null;
    }

    @Override
    public int hashCode() {
        return relatedModifierId != null ? relatedModifierId.hashCode() : 0;
    }

    @Override
    public int compareTo(RelatedModifierDto other) {
        // Throws if either id is null. For non-null ids the ordering agrees with equals.
        return relatedModifierId.compareTo(other.relatedModifierId);
    }

    public String getRelatedModifierVersionId() {
        // Prefers the item version id from the bundle and falls back to the plain field only when
        // there is no bundle. A record built with from and given a null bundle therefore returns
        // null.
        return relatedModifierVersionIds != null ? relatedModifierVersionIds.itemVersionId : relatedModifierVersionId;
    }
    //endregion
}
