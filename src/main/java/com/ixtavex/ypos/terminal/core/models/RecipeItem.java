/*
 * Describes one recipe line: an item quantity, a measured weight, a unit of measure and an
 * optional price entered by the user. In JSON the weight uses the key "Weight" and the unit uses
 * "UOM". The equals and hashCode methods compare quantity, weight, unit and user price, but ignore
 * priceListItemVersionId.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;

import java.math.BigDecimal;

public class RecipeItem {
    //region Public Fields
    public int quantity;
    public String priceListItemVersionId;

    @SerializedName("Weight")
    public BigDecimal measuredAmount;

    // serialized as "UOM", also read from "uom"
    @SerializedName(value = "UOM", alternate = "uom")
    public UOM uom;

    public BigDecimal userSpecifiedPrice;
    //endregion

    //region Object Overrides
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RecipeItem that = (RecipeItem) o;

        if (quantity != that.quantity) {
            return false;
        }
        // BigDecimal.equals also compares scale, so weights of 1.0 and 1.00 make two items unequal
        // even though the values are numerically the same.
        if (measuredAmount != null ? !measuredAmount.equals(that.measuredAmount) : that.measuredAmount != null) {
            return false;
        }
        // The unit is compared by reference, while hashCode uses its hashCode.
        if (uom != that.uom) {
            return false;
        }
        return userSpecifiedPrice != null ? userSpecifiedPrice.equals(that.userSpecifiedPrice) : that.userSpecifiedPrice == null;
    }

    @Override
    public int hashCode() {
        int result = quantity;
        result = 31 * result + (measuredAmount != null ? measuredAmount.hashCode() : 0);
        result = 31 * result + (uom != null ? uom.hashCode() : 0);
        result = 31 * result + (userSpecifiedPrice != null ? userSpecifiedPrice.hashCode() : 0);
        return result;
    }
    //endregion
}
