/*
 * Models an order receipt as one object: header fields, money totals, lists of taxes, discounts,
 * markups, tenders and line items, and several nested types for those lists. The display helpers
 * fold the lists into grouped values: taxes are merged by rate, discounts and markups are summed
 * by label, and tender amounts feed paid, tips and change. calcChangeAndTotalAmount rewrites
 * totalAmount, tips, change, totalPaid, roundedDelta and paymentType in place. Its result depends
 * on tips still holding the amount already included in totalAmount when it is called. The nested
 * ItemTax, ReceiptDiscount and ReceiptTender types are built from native order output,
 * DiscountInfo and tender request parameters.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.ResourceStrings;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TaxCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.hardware.models.KitchenPrinterPosition;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

@SuppressWarnings("ForLoopReplaceableByForEach")
public class RestaurantOrderReceipt {

    public String customerName;
    public String customerId;
    public String storeName;

    public String waiterName;

    public DateTime dateUtc;
    public int transactionNumber;
    public Integer orderNumber;
    public Integer printPreorderCount;

    public String transactionId;
    public String orderId;

    public String legalEntityName;
    public String legalEntityTaxNumber;

    public String notes;
    public String hiddenNote;

    public BigDecimal subTotal;
    public BigDecimal totalAmount;
    public BigDecimal change;
    public BigDecimal totalPaid;
    public BigDecimal surcharge;
    public List<ReceiptTax> surchargeTaxes;
    public BigDecimal serviceFee;
    /**
     * Starts at zero and is replaced only by calcChangeAndTotalAmount when rounding is applied;
     * getRoundedDelta still guards against it being set to null later.
     */
    public BigDecimal roundedDelta = BigDecimal.ZERO;
    public List<ReceiptTax> taxes;
    public List<ReceiptDiscount> discounts;
    public List<ReceiptDiscount> markups;
    public List<PromoCode> promoCodes;
    public List<ReceiptOrderedItem> orderedItems;
    public List<DeletedReceiptOrderedItem> deletedOrderedItems;
    /**
     * Before calcChangeAndTotalAmount this is taken as the tip amount already inside totalAmount;
     * after the call it holds the sum of the tenders' tipAmount values.
     */
    public BigDecimal tips;
    public BigDecimal originalSurcharge = BigDecimal.ZERO;
    public BigDecimal originalServiceFee = BigDecimal.ZERO;

    public boolean isTaxExempt;

    public PaidByStatus paymentType;
    public List<ReceiptTender> tenders;

    public BigDecimal fakeServiceFeeDiscount;

    public int customerPointsEarned;
    public int customerPointsSpent;

    public ReceiptSettings receiptSettings;

    public String cashierName;

    public String terminalName;

    public boolean isRefunded;

    public int getOrderItemsCount() {
        if (orderedItems == null) {
            return 0;
        }

        return orderedItems.size();
    }

    /**
     * Requires taxes to be non-null. Only taxes with a positive total are kept, merged by taxRate.
     * The first tax of each rate is stored as its copy() result, and later totals are added to
     * that stored object. BigDecimal keys use equals, which compares scale, so rates 5 and 5.00
     * form separate groups. The returned HashMap values have no defined order.
     */
    public Collection<ReceiptTax> getGroupTaxes() {
        Map<BigDecimal, ReceiptTax> result = new HashMap<>();
        for (int i = 0; i < taxes.size(); i++) {
            ReceiptTax tax = taxes.get(i);
            if (tax.totalAmount.compareTo(BigDecimal.ZERO) > 0) {
                ReceiptTax existedTax = result.get(tax.taxRate);
                if (existedTax != null) {
                    existedTax.totalAmount = existedTax.totalAmount.add(tax.totalAmount);
                } else {
                    result.put(tax.taxRate, tax.copy());
                }
            }
        }
        return result.values();
    }

    /**
     * Discounts and markups share one map keyed by display label, so a markup whose name equals a
     * discount label merges with it. Discounts are subtracted and markups added. For example,
     * manual discounts of 2.00 and 3.00 give the manual label -5.00.
     */
    public Map<String, BigDecimal> getDiscountsAndMarkupsForDisplay(ResourceStrings resourceStrings) {
        Map<String, BigDecimal> discountsForDisplay = new ArrayMap<>();
        if (!CollectionUtils.isEmptyCollection(discounts)) {
            for (ReceiptDiscount discount : discounts) {
                String name;
                if (discount.discountType == null) {
                    // A discount without a type is logged and left out of the totals rather than
                    // stopping the receipt.
                    AppLogger.logException(new PosFailThrowable(PosFail.fromString("Null discount type in ReceiptDiscount")));
                    continue;
                } else if (discount.discountType == DiscountType.ManualDiscount) {
                    name = resourceStrings.getString(R.string.manual_discount);
                } else if (discount.discountType == DiscountType.PromotionalCampaign) {
                    name = resourceStrings.getString(R.string.auto_discount);
                } else if (discount.discountType == DiscountType.Points) {
                    name = resourceStrings.getString(R.string.points);
                } else if (discount.discountType == DiscountType.OpenDiscount) {
                    name = resourceStrings.getString(R.string.open_discount);
                } else {
                    // Types without a localized label fall back to the enum's own toString text.
                    name = discount.discountType.toString();
                }
                BigDecimal acc = discountsForDisplay.get(name);
                if (acc == null) {
                    acc = BigDecimal.ZERO;
                }
                acc = acc.subtract(discount.totalAmount);
                discountsForDisplay.put(name, acc);
            }
        }
        if (!CollectionUtils.isEmptyCollection(markups)) {
            for (ReceiptDiscount discount : markups) {
                // Empty markup names fall back to a fixed label, so all nameless markups sum under
                // one key.
                String name = discount.getMarkupNameSafe();
                BigDecimal acc = discountsForDisplay.get(name);
                if (acc == null) {
                    acc = BigDecimal.ZERO;
                }
                acc = acc.add(discount.totalAmount);
                discountsForDisplay.put(name, acc);
            }
        }
        return discountsForDisplay;
    }

    public String getOrderNumberAsString() {
        return orderNumber != null ? Integer.toString(orderNumber) : "-";
    }

    /**
     * Requires totalAmount, tips and tenders to be non-null. For example, totalAmount 12, tips 2,
     * rounding 0.05 and one tender of 15 with tip 1 give a total of 12 - 2 + 0.05 + 1 = 11.05 and
     * change of 3.95. Each call adds the rounding to totalAmount again.
     */
    public void calcChangeAndTotalAmount(boolean withRounding, BigDecimal rounding) {
        totalAmount = totalAmount.subtract(tips);
        // When rounding is skipped, roundedDelta keeps whatever value it already held.
        if (withRounding && rounding != null) {
            roundedDelta = rounding;
            totalAmount = totalAmount.add(roundedDelta);
        }
        change = BigDecimal.ZERO;
        totalPaid = BigDecimal.ZERO;
        // Tips are rebuilt from the tenders, so the old tip figure removed above is replaced by
        // the tenders' current tips.
        tips = BigDecimal.ZERO;
        for (ReceiptTender tender : tenders) {
            totalPaid = totalPaid.add(tender.tenderAmount);
            if (tender.tipAmount != null)
                tips = tips.add(tender.tipAmount);
            if (tender.extraTips != null) {
                // Extra tips raise the amount due itself, while tipAmount values are collected
                // into tips and added back after the loop.
                totalAmount = totalAmount.add(tender.extraTips);
            }
            // paymentType is set inside the loop, so an empty tender list leaves it unchanged.
            // With one tender it comes from that tender's type, with CA used when the type is
            // null.
            if (tenders.size() > 1) {
                paymentType = PaidByStatus.MULTIPLE;
            } else {
                final PaidByStatus paidByStatus = PaidByStatus.getFromPaymentType(tender.getTenderTypeSafe().toPaymentType());
                paymentType = paidByStatus;
            }
        }
        totalAmount = totalAmount.add(tips);
        // Change is negative when the tenders cover less than the final total.
        change = totalPaid.subtract(totalAmount);
    }

    /**
     * Null tenders or null per-tender deltas count as zero, so the result is never null.
     */
    public BigDecimal getRoundedDeltaFromTenders() {
        BigDecimal result = BigDecimal.ZERO;
        if (tenders != null) {
            for (ReceiptTender tender : tenders) {
                if (tender.roundedDelta != null) {
                    result = result.add(tender.roundedDelta);
                }
            }
        }
        return result;
    }

    public BigDecimal getRoundedDelta() {
        return roundedDelta != null ? roundedDelta : BigDecimal.ZERO;
    }

    public int getOrderNumberAsInt() {
        return orderNumber != null ? orderNumber : 0;
    }

    /**
     * Returns null when taxes is null, even if surchargeTaxes is filled. A tax already flagged for
     * UI in taxes is returned as the same object. Otherwise a new tax is built whose total sums
     * all surcharge taxes and whose id, name and rate come from the last entry.
     */
    public ReceiptTax constructAccumulateSurchargeTax() {
        if (taxes == null) {
            return null;
        }
        for (ReceiptTax tax : taxes) {
            if (tax.isSurchargeTaxForUi) {
                return tax;
            }
        }

        if (!CollectionUtils.isEmptyCollection(surchargeTaxes)) {
            ReceiptTax result = new ReceiptTax();
            result.totalAmount = BigDecimal.ZERO;
            for (ReceiptTax tax : surchargeTaxes) {
                result.taxId = tax.taxId;
                result.taxName = tax.taxName;
                result.taxRate = tax.taxRate;
                result.totalAmount = result.totalAmount.add(tax.totalAmount);
            }
            return result;
        }
        return null;
    }

    public BigDecimal getSurcharge() {
        return CollectionUtils.firstNonNull(surcharge, BigDecimal.ZERO);
    }

    public BigDecimal getServiceFee() {
        return CollectionUtils.firstNonNull(serviceFee, BigDecimal.ZERO);
    }

    public static class DeletedReceiptOrderedItem {

        public List<ReceiptItem> relatedModifiers;
        public List<ReceiptItem> deletedModifiers;
        public List<ReceiptItem> commonModifiers;
        public boolean sentToKitchenPrinter;

        public int quantity;
        public String orderItemId;

        public String title;

        public ReceiptItem menuItem;

    }

    /**
     * Price fields default to zero so they can be read before any pricing is filled in.
     */
    public static class ReceiptOrderedItem {
        public BigDecimal priceWithTax = BigDecimal.ZERO;
        public BigDecimal priceWithDiscount = BigDecimal.ZERO;
        public BigDecimal priceOriginal = BigDecimal.ZERO;

        public BigDecimal priceTotalWithDiscount = BigDecimal.ZERO;
        public BigDecimal priceTotalWithTax = BigDecimal.ZERO;

        public String title;

        public List<ReceiptItem> relatedModifiers;
        public List<ReceiptItem> commonModifiers;
        public boolean sentToKitchenPrinter;

        /**
         * Gson accepts either "Qty" or "Quantity" when reading this field.
         */
        @SerializedName(value = "Qty", alternate = "Quantity")
        public int quantity;
        public String orderItemId;

        public ReceiptItem menuItem;

        public List<ItemTax> taxes;
        public List<DiscountInfo> discounts;
        public ItemDiscount itemDiscount;

        public List<DiscountInfo> markups;

        public BigDecimal weight;

        public BigDecimal roundedDelta;

        public int seat;
        public int course;

        public boolean isTaxExempt;

        /**
         * When BuildFlags.enabled is set, appends a line listing each kitchen printer position as
         * ordinal + 1 followed by a space, such as "1 3 ". This path requires menuItem to be
         * non-null.
         */
        public String getModifiers() {
            String modifiers = getModifiersAsStringInternal();
            if (BuildFlags.enabled) {
                modifiers += "\n";
                for (KitchenPrinterPosition kitchenPrinterPosition : this.menuItem.getKitchenPrinterPositions()) {
                    modifiers += Integer.toString(kitchenPrinterPosition.ordinal() + 1) + " ";
                }
            }
            return modifiers;
        }

        /**
         * Related modifiers come before common modifiers, and each is prefixed with a newline. The
         * leading newline is dropped, so two modifiers yield "A\nB" and none yields an empty
         * string.
         */
        private String getModifiersAsStringInternal() {
            StringBuilder modifiers = new StringBuilder();

            if (!CollectionUtils.isEmptyCollection(relatedModifiers)) {
                for (int i = 0 ; i < relatedModifiers.size() ; ++i) {
                    ReceiptItem modifier = relatedModifiers.get(i);
                    modifiers.append("\n");
                    modifiers.append(modifier.getReceiptString());
                }
            }

            if (!CollectionUtils.isEmptyCollection(commonModifiers)) {
                for (int i = 0 ; i < commonModifiers.size() ; ++i) {
                    ReceiptItem modifier = commonModifiers.get(i);
                    modifiers.append("\n");
                    modifiers.append(modifier.getReceiptString());
                }
            }

            if (modifiers.length() > 0) {
                return modifiers.substring(1);
            }

            return "";
        }

        public String getNameSafe() {
            // Falls back to RequestCodes.NAMELESS_ITEM for an empty title. A non-zero measured
            // amount appends ", <amount to three decimals> <unit name>", while a zero or null
            // amount leaves the name unchanged.
            String name = CollectionUtils.isEmptyText(title) ? RequestCodes.NAMELESS_ITEM : title;
            if (this.menuItem != null && this.menuItem.measuredAmount != null) {
                if (this.menuItem.measuredAmount.compareTo(BigDecimal.ZERO) != 0) {
                    name = name + ", " + Formatter.formatThreeDecimals(this.menuItem.measuredAmount) + " " + UOM.getNameSafe(this.menuItem.uom);
                }
            }
            return name;
        }

        /**
         * Returns the first discount of type ManualDiscount, or null when there is none or the
         * list is null.
         */
        public DiscountInfo getManualDiscount() {
            if (discounts != null) {
                for (int i = 0; i < discounts.size(); i++) {
                    DiscountInfo discountInfo = discounts.get(i);

                    if (discountInfo.discountType ==  DiscountType.ManualDiscount) {
                        return discountInfo;
                    }
                }
            }

            return null;
        }

        /**
         * Values of zero or below are written back to the field as 1, so reading the seat also
         * normalizes it.
         */
        public int getSeat() {
            if (seat <= 0) {
                seat = 1;
            }
            return seat;
        }

        public boolean hasTaxes() {
            return taxes != null && !taxes.isEmpty();
        }
    }

    public static class ItemDiscount {
        public String name;
        public String discountId;
        public BigDecimal amount;
    }

    public static class ItemTax {
        public String taxId;
        public String taxName;
        public BigDecimal taxRate;
        public BigDecimal totalAmount;
        public BigDecimal oneAmount;
        public String taxVersionId;

        /**
         * Name and rate come from the menu cache by tax_id and stay null if the id is not cached.
         * Amounts arrive in minor units and are converted. menuCacheTree.menuCache.taxes must be
         * non-null.
         */
        public ItemTax(NativeOrderOut.NativeTax taxRaw, MenuCacheTree menuCacheTree) {
            taxId = taxRaw.tax_id;
            TaxCache tax = menuCacheTree.menuCache.taxes.get(taxRaw.tax_id);
            if (tax != null) {
                taxName = tax.name;
                taxRate = tax.taxRate;
            }
            oneAmount = AmountConverter.fromMinorUnits(taxRaw.one_amount);
            totalAmount = AmountConverter.fromMinorUnits(taxRaw.total_amount);
            taxVersionId = taxRaw.tax_version_id;
        }
    }

    public static class ReceiptDiscount {
        public BigDecimal totalAmount;
        public String name;
        public DiscountType discountType;
        public String discountId;
        public String discountVersionId;

        public DiscountValueType discountValueType;

        private static final String NAMELESS_DISCOUNT = "Nameless Discount";

        private static final String NAMELESS_MARKUP = "Nameless Markup";

        /**
         * Shares the totalAmount reference from info, and add() later replaces this object's
         * totalAmount with a new sum.
         */
        public ReceiptDiscount(DiscountInfo info) {
            discountId = info.discountId;
            discountVersionId = info.discountVersionId;
            discountValueType = info.discountValueType;
            totalAmount = info.totalAmount;
            name = info.name;
            discountType = info.discountType;
        }

        public String getNameSafe() {
            return TextUtils.isEmpty(name) ? NAMELESS_DISCOUNT : name;
        }

        public String getMarkupNameSafe() {
            return TextUtils.isEmpty(name) ? NAMELESS_MARKUP : name;
        }

        /**
         * Only PERCENT values get the " %" suffix; other value types show the bare formatted
         * amount.
         */
        public String getFormattedValue() {
            String formatted = Formatter.formatAmount(totalAmount);
            if (discountValueType == DiscountValueType.PERCENT) {
                formatted += " %";
            }
            return formatted;
        }

        public String getNameWithAmount() {
            return getNameSafe() + " " + getFormattedValue();
        }

        /**
         * Requires both this totalAmount and info.totalAmount to be non-null.
         */
        public void add(DiscountInfo info) {
            totalAmount = totalAmount.add(info.totalAmount);
        }
    }

    public static class ReceiptTender {

        public BigDecimal tenderAmount;
        public BigDecimal tipAmount;
        public BigDecimal change;
        public String tenderName;
        public TenderType type;
        public String tenderId;
        public boolean isRefund;

        public BigDecimal roundedDelta;

        public BigDecimal extraTips;

        public ReceiptTender() {
        }

        /**
         * Change starts at zero, and extraTips is not set by this constructor.
         */
        public ReceiptTender(RequestTransaction.TenderParams params) {
            tenderAmount = params.amount;
            tipAmount = params.tipAmount;
            change = BigDecimal.ZERO;
            type = TenderType.from(params.tenderType);
            tenderName = params.tenderName;
            roundedDelta = params.roundedDelta;
        }

        /**
         * Any tender type that maps to a status other than CUSTOM uses that status's localized
         * name. Custom tenders use tenderName, or "Nameless" when it is empty.
         */
        public String getNameSafe(Context context) {
            PaidByStatus paidByStatus = PaidByStatus.getFromTenderType(type);
            if (paidByStatus != PaidByStatus.CUSTOM) {
                return context.getString(paidByStatus.getNameResId());
            }
            return CollectionUtils.isEmptyText(tenderName) ? "Nameless" : tenderName;
        }

        public TenderType getTenderTypeSafe() {
            return type != null ? type : TenderType.CA;
        }
    }

    public static class ReceiptItem {

        public static final String NAMELESS_MODIFIER = "Nameless Modifier";

        public String name;
        public BigDecimal price;
        public int quantity;
        public boolean isPlural = true;
        public List<Localization> localizations;

        public int kitchenPrinter;
        /**
         * Gson reads this from the "Weight" JSON key, and ReceiptOrderedItem.getNameSafe appends
         * it when it is non-zero.
         */
        @SerializedName("Weight")
        public BigDecimal measuredAmount;
        @SerializedName("UOM")
        public UOM uom;

        public String getName() {
            return TextUtils.isEmpty(name) ? NAMELESS_MODIFIER : name;
        }

        /**
         * Right-to-left layouts put "x" before the quantity, giving "x3 Name (price)" instead of
         * "3 x Name (price)".
         */
        public String getReceiptString() {
            if (DeviceUtils.isRtl()) {
                return "x" + quantity + " " + getName() + " (" + Formatter.formatAmount(price) + ")";
            } else {
                return quantity + " x " + getName() + " (" + Formatter.formatAmount(price) + ")";
            }
        }

        public List<KitchenPrinterPosition> getKitchenPrinterPositions() {
            return KitchenPrinterPosition.getSafe(kitchenPrinter);
        }
    }
}
