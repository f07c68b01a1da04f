/*
 * Holds the price, stock and measurement fields shared by menu entries, with getName left to
 * subclasses. The name helpers build the shown text from getName plus the measured amount or the
 * UOM, and use RequestCodes.NO_NAME when the name is empty. getRealPrice prefers
 * userSpecifiedPrice over price, and getUomSafe returns Pcs when uom is null. The two comparators
 * sort by ascending displayOrder.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.models.MenuItem;

import java.math.BigDecimal;
import java.util.Comparator;

public abstract class RecipeItemCache {

    public BigDecimal price;
    public String imageId;
    public int displayOrder;
    public boolean isStopped;
    public boolean isOpenPrice;

    public String priceListItemVersionId;
    /**
     * Gson fills this from either AvailableAmount or AvailableQuantity in the JSON.
     */
    @SerializedName(value = "AvailableAmount", alternate = "AvailableQuantity")
    public BigDecimal availableAmount;

    @SerializedName("UOM")
    public UOM uom;

    @SerializedName("Weightable")
    public boolean measurable;
    @SerializedName("Weight")
    public BigDecimal measuredAmount;

    public BigDecimal userSpecifiedPrice;

    protected abstract String getName();

    public RecipeItemCache() {
    }

    /**
     * Only the listed fields are copied, so measuredAmount and userSpecifiedPrice start null: the
     * copy reports price and a plain name. A null uom in the original becomes Pcs here through
     * getUomSafe.
     */
    public RecipeItemCache(RecipeItemCache original) {
        this.price = original.price;
        this.imageId = original.imageId;
        this.displayOrder = original.displayOrder;
        this.isStopped = original.isStopped;
        this.isOpenPrice = original.isOpenPrice;
        setUom(original.getUomSafe());
        this.measurable = original.measurable;
        this.priceListItemVersionId = original.priceListItemVersionId;
        this.availableAmount = original.availableAmount;
    }

    public String getFullName() {
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            name = RequestCodes.NO_NAME;
        }

        // Example: name Soup, measuredAmount 0.5 and no uom give Soup, a comma and space, the
        // formatted 0.5, a space, then the Pcs name.
        if (measuredAmount != null) {
            return name + ", " + Formatter.formatAmount(measuredAmount) + " " + UOM.getNameSafe(getUomSafe());
        }

        return name;
    }

    public BigDecimal getRealPrice() {
        return userSpecifiedPrice == null ? price : userSpecifiedPrice;
    }

    public void setUserSpecifiedPrice(BigDecimal price) {
        if (price != null) {
            // HALF_DOWN sends ties down, so 4.005 becomes 4.00 and 4.006 becomes 4.01. Null clears
            // the user price, so getRealPrice goes back to price.
            this.userSpecifiedPrice = price.setScale(2, BigDecimal.ROUND_HALF_DOWN);
        } else {
            this.userSpecifiedPrice = price;
        }
    }

    /**
     * Returns string with item name and optionally UOM name.
     * @param considerUom whether or not to append the item's UOM name to the name string
     * @return string with item name and optionally UOM name.
     */
    public String getNameAndUom(boolean considerUom){
        String name = getName();
        if (TextUtils.isEmpty(name)) {
            name = RequestCodes.NO_NAME;
        }

        if (considerUom && getUomSafe() != null) {
            return name + ", " + getUomSafe().getName();
        }

        return name;
    }

    public boolean availableAmountIsAboveZero(){
        if(availableAmount == null){
            return false;
        }

        // Measurable stock counts fractions, so 0.5 is above zero. Otherwise intValue truncates,
        // so 0.5 counts as 0 and the result is false.
        if(measurable){
            return availableAmount.compareTo(BigDecimal.ZERO) > 0;
        }

        return availableAmount.intValue() > 0;
    }

    public boolean shouldDisplayBasedOnAvailableAmount(){
        // && binds before ||. availableAmountIsAboveZero is false for null, so a null amount shows
        // the item only when the persisted flag is set.
        return availableAmount == null && AppSettings.isPersistedFlag() || availableAmountIsAboveZero();
    }

    public UOM getUomSafe() {
        if(uom == null) {
            return UOM.Pcs;
        }

        return uom;
    }

    public void setUom(UOM uom) {
        this.uom = uom;
    }

    public static final Comparator<? super MenuItem> COMPARATOR = (o1, o2) -> o1.displayOrder - o2.displayOrder;

    public static final Comparator<? super RecipeItemCache> COMPARATOR_RECIPE_ITEM_CACHE = (o1, o2) -> o1.displayOrder - o2.displayOrder;
}
