/*
 * Holds a discount as applied to an order, built from a copy, from an add-discount request, or
 * from a discount reported by the native calculation. The native path takes amounts and types from
 * the native record. It then lets the matching menu discount overwrite id, types, value, name and
 * markup flag. For promotional campaigns it takes the name from the coupon in the menu cache and
 * derives the value type from the coupon's first award. MarkupAwareWrap pairs an instance with a
 * markup flag.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.menu.Coupon;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import java.math.BigDecimal;
import java.util.UUID;

public class DiscountInfo {

    public static class MarkupAwareWrap {
        public final DiscountInfo discount;
        public final boolean isMarkup;

        public MarkupAwareWrap(DiscountInfo discount, boolean isMarkup) {
            this.discount = discount;
            this.isMarkup = isMarkup;
        }
    }

    public String           discountId;
    public String           discountVersionId;
    public DiscountType     discountType;
    public BigDecimal       oneAmount;
    public BigDecimal       totalAmount;                // Скидка суммарная
    public BigDecimal       value;
    public DiscountValueType discountValueType;
    public String           name;
    /**
     * Set to true only by the constructor that reads native calculation results.
     */
    public boolean          fromCalcLib = false;
    public boolean          isAggregated;
    public boolean          isOpen;
    public boolean          isMarkup;

    /**
     * Carries over id, discount type, both amounts, value, value type, name and aggregation flag;
     * version id and the open, markup and calc-lib flags keep their defaults.
     */
    public DiscountInfo(final DiscountInfo copy) {
        this.discountId     = copy.discountId;
        this.discountType   = copy.discountType;
        this.oneAmount      = copy.oneAmount;
        this.totalAmount    = copy.totalAmount;
        this.value          = copy.value;
        this.discountValueType   = copy.discountValueType;
        this.name           = copy.name;
        this.isAggregated   = copy.isAggregated;
    }

    /**
     * A discount built from a request has no amounts or name yet; only ids, value, value type and
     * the open and aggregate flags are set.
     */
    public DiscountInfo(final AddDiscountRequest request) {
        this.discountId         = request.discountId;
        this.discountVersionId  = request.discountVersionId;
        this.isAggregated       = request.isAggregate;
        this.value              = request.discountValue;
        this.discountValueType  = request.valueType;
        this.isOpen             = request.isOpen;
    }

    public DiscountInfo(final NativeOrderOut.NativeDiscount nativeDiscount, Discount menuDiscount, MenuCacheTree tree) {
        this.discountVersionId  = nativeDiscount.version_id;
        // Native amounts arrive in minor units and are converted by AmountConverter.
        this.oneAmount          = AmountConverter.fromMinorUnits( nativeDiscount.one_amount );
        this.totalAmount        = AmountConverter.fromMinorUnits( nativeDiscount.total_amount );
        // Both native codes go through getFromNative, which indexes by code minus one, so a code
        // outside the enum's range throws.
        this.discountType       = DiscountType.getFromNative( nativeDiscount.type );
        this.discountValueType  = DiscountValueType.getFromNative( nativeDiscount.value_type );

        this.fromCalcLib        = true;
        // An open discount gets a fresh random id and takes its value from the native record;
        // every other type takes its aggregate flag from the native record.
        if (this.discountType == DiscountType.OpenDiscount) {
            this.isOpen = true;
            this.isAggregated = true;
            this.discountId   = UUID.randomUUID().toString();
            this.value        = AmountConverter.fromMinorUnits( nativeDiscount.value );
        }
        else {
            this.isAggregated = nativeDiscount.isAggregatable();
        }

        // Menu data takes precedence over native data for id, types, value and name; without a
        // match the failure is logged and the native values stay.
        if(menuDiscount != null) {
            this.discountId         = menuDiscount.discountId;
            this.discountValueType  = menuDiscount.type;
            this.discountType       = menuDiscount.discountType;
            this.value              = menuDiscount.value;
            this.name               = menuDiscount.name;
            this.isMarkup           = menuDiscount.isMarkup;
        }
        else {
            AppLogger.logException( new PosFailThrowable("Unable to find discount VersionId=" + nativeDiscount.version_id) );
        }

        if(this.discountType == DiscountType.PromotionalCampaign) {
            // The lookup uses discountId, which the menu discount set above, or the version id
            // when a coupon-built menu discount left discountId empty.
            Coupon coupon = tree.menuCache.getCoupon( this.discountId != null ? this.discountId : this.discountVersionId );

            if(coupon != null) {
                this.name = coupon.name;
            }

            if(Utilities.isEmptyText( this.name )) {
                this.name = "Nameless";
            }

            // Campaign discounts always aggregate and use the total amount as their value.
            this.isAggregated = true;
            this.value        = this.totalAmount;

            try {
                // The first award's TypeName must be a Number: above 0.5, for example 1, gives
                // MONEY_OFF, and anything else, for example 0, gives PERCENT.
                float awardType = ((Number) coupon.awards.get( 0 ).get( "TypeName" )).floatValue();

                this.discountValueType = awardType > 0.5 ? DiscountValueType.MONEY_OFF : DiscountValueType.PERCENT;
            }
            catch (Exception ex) {
                AppLogger.logException( ex );

                this.discountValueType = DiscountValueType.PERCENT;
            }
        }
    }
}
