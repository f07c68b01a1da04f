/*
 * Describes a discount definition read with Gson: its value type, its amount and the items it
 * targets, plus a shared instance with zero value. It formats its value for display and reads the
 * aggregatable flag from a bit field.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.models.menu.Coupon;

import java.math.BigDecimal;
import java.util.List;

public class Discount {

    /**
     * The set of items a discount applies to, read from JSON as "1" to "3", with the same number
     * kept in code.
     */
    public enum DiscountItemsType {
        @SerializedName(value = "1") AllItems(1),
        @SerializedName(value = "2") MenuCategories(2),
        @SerializedName(value = "3") MenuItems(3),
        ;
        public final int code;

        DiscountItemsType(final int code ) {
            this.code = code;
        }
    }

    private static final String NAMELESS_DISCOUNT = "Nameless Discount";

    /**
     * A money-off discount of value 0 named "Zero" with no id; the static block below fills in its
     * fields.
     */
    public static final Discount                ZERO = new Discount();

    private static final int BIT_SETTINGS_IS_AGGREGATABLE = 4;

    static {
        Discount zero  = ZERO;
        zero.name = "Zero";
        zero.type = DiscountValueType.MONEY_OFF;
        ZERO.value = new BigDecimal( 0 );
        ZERO.discountId = null;
    }

    public String               discountId;
    public String               discountVersionId;
    public String               name;
    public DiscountValueType    type;
    public BigDecimal           value;
    public String               description;
    /**
     * Bit flags; only the bit with value 4 is read, through isAggregatable.
     */
    public int                  bitSettings;    // 4 - IsAggregate
    public DiscountItemsType    itemsType;
    public List<String>         menuItemIds;
    public List<String>         menuCategoryIds;
    public boolean              isActive;
    public DiscountType         discountType = DiscountType.ManualDiscount;
    public boolean              isMarkup;

    public Discount() {
    }

    /**
     * A discount built from a coupon keeps the coupon id as its version id and leaves discountId
     * null.
     */
    public Discount(final Coupon coupon) {
        this.discountVersionId      = coupon.couponId;
        this.name                   = coupon.name;
        this.discountType           = DiscountType.PromotionalCampaign;
    }

    public String getNameSafe() {
        return TextUtils.isEmpty( this.name ) ? NAMELESS_DISCOUNT : this.name;
    }

    /**
     * The value is formatted by Formatter.formatAmount, and PERCENT then appends " %"; MONEY_OFF
     * gets no suffix.
     */
    public String getFormattedValue() {
        String result = Formatter.formatAmount( value );

        if (this.type == DiscountValueType.PERCENT) {
            result += " %";
        }

        return result;
    }

    /**
     * Example: bitSettings 6 has the 4 bit set, so the discount is aggregatable; 3 does not have
     * it.
     */
    public boolean isAggregatable() {
        return (bitSettings & BIT_SETTINGS_IS_AGGREGATABLE) > 0;
    }
}
