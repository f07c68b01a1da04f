/*
 * Menu modifier built from cached menu data. The constructor takes ids, the selection limit and
 * container data from the modifier cache and the name from the menu's language entry, then bundles
 * the modifier, language and price list item version ids. Equality and hashing use only
 * modifierId, name, maxNumberSelections and quantity.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.models.menu.wcf.CommonModifierCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RecipeItemCache;

import java.math.BigDecimal;

public class CommonModifier extends RecipeItemCache {

    // @formatter:off
    public int                 quantity;
    public int                 maxNumberSelections;
    public VersionIds          commonModifierVersionIds;
    public boolean             isContainer;

    public String              name;
    public String              modifierId;
    public String              modifierVersionId;

    public BigDecimal          containerWeight;

    // @formatter:on

    public CommonModifier(CommonModifierCache iCache, MenuCache iLoc) {
        super(iCache);

        // The language lookup by modifier id has to return an entry, because both its name and its
        // language version id are read.
        final LanguageCache loc = iLoc.getNameDescriptionPair(iCache.id);
        name = loc.name;
        modifierId = iCache.id;
        modifierVersionId = iCache.versionId;
        maxNumberSelections = iCache.maxNumberSelections;
        // @formatter:off
        commonModifierVersionIds = new VersionIds(
                modifierVersionId,
                loc.recipeItemsLanguageVersionId,
                priceListItemVersionId );
        // @formatter:on
        containerWeight   = iCache.measuredAmount;
        isContainer       = iCache.isContainer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if ((o == null) || (getClass() != o.getClass()))
            return false;

        final CommonModifier modifier = (CommonModifier) o;

        // These are the same fields hashCode uses, so equal modifiers always get the same hash;
        // version ids, container data and prices are ignored.
        if (maxNumberSelections != modifier.maxNumberSelections)
            return false;
        if (quantity != modifier.quantity)
            return false;
        if ((modifierId != null) ? (!modifierId.equals(modifier.modifierId)) : (modifier.modifierId != null))
            return false;

        if (name != null) {
            if (name.equals(modifier.name) == false) {
                return false;
            }
        } else {
            if (modifier.name != null) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Standard hash with multiplier 31 over the four fields used in equals; null strings count
        // as 0.
        int result = (modifierId != null) ? modifierId.hashCode() : 0;
        result = 31 * result + ((name != null) ? name.hashCode() : 0);
        result = 31 * result + maxNumberSelections;
        result = 31 * result + quantity;
        return result;
    }

    @Override
    protected String getName() {
        return name;
    }
}
