/*
 * Holds one line of an order: the ordered menu item with its quantity, seat, course, modifiers,
 * discounts and server-calculated prices. from builds a line from a menu selection and fills the
 * flat modifiers list from the typed related and common modifier lists, while prepareForUpdate
 * rebuilds the typed lists from the flat one. Identity in equals is the orderItemId plus the typed
 * modifier lists, compared without regard to order. The other methods derive display strings,
 * per-unit prices, and the rules for whether a line can still be changed or matched against a new
 * selection.
 */
package com.ixtavex.ypos.terminal.core.models;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.UOM;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import org.joda.time.DateTime;

public class OrderItem extends RecipeItem {
    /**
     * Orders lines by course number; a null course counts as 0, so lines without a course sort
     * ahead of course 1.
     */
    public static final Comparator<OrderItem> COURSE_COMPARATOR = (oi1, oi2) -> Integer.compare(oi1.getCourseSafe(), oi2.getCourseSafe());

    // region Dto properties
    public BigDecimal calculatedPrice = BigDecimal.ZERO;
    public BigDecimal calculatedPriceWithoutTax = BigDecimal.ZERO;
    public Integer course;
    public String menuItemId;
    /**
     * Each new instance gets a random UUID, which equals treats as the line's identity; a line
     * parsed from JSON, including one made by copy, carries the id from its JSON instead.
     */
    public String orderItemId = UUID.randomUUID().toString();
    public String note;
    public String hiddenNote;
    public String orderId;
    public OrderItemType orderItemType;
    /**
     * Holds one of the OrderItem.Type int constants; new lines start as NORMAL.
     */
    public int type = OrderItem.Type.NORMAL;
    public int issuedQuantity;
    public int seat;
    public String menuItemVersionId;
    public VersionIds menuItemVersionIds;
    public Image image;

    public ReadyStatus orderItemStatus;
    public BigDecimal basePrice;
    public DateTime created;
    public String description;
    public String name;
    public String sku;
    public String upc;
    /**
     * Flat modifier list used for display and for the checks in canFoldRequest; from and
     * prepareForUpdate keep it in step with commonModifiers and relatedModifiers.
     */
    public List<Modifier> modifiers;
    public List<Modifier> deletedModifiers;
    /**
     * Fallback display name used by getFullName when name is null or empty.
     */
    private static final String NAMELESS_ORDER_ITEM = "Nameless Order Item";
    public List<DiscountInfo> discounts;

    public List<CommonModifierDto> commonModifiers;
    public List<RelatedModifierDto> relatedModifiers;
    public boolean sentToKitchenPrinter;
    // endregion

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires an exact class match, so a subclass instance never equals an OrderItem with the
        // same id.
        if (o == null || getClass() != o.getClass()) return false;

        OrderItem oi = (OrderItem) o;

        // Precondition: orderItemId is non-null, or this call throws NullPointerException. Two
        // lines with the same id still differ if their modifier lists differ.
        if (!orderItemId.equals(oi.orderItemId)) return false;

        if (!equalRelatedLists(relatedModifiers, oi.relatedModifiers))
            return false;

        return equalLists(commonModifiers, oi.commonModifiers);

    }

    /**
     * Null and null compare equal, while null and a list do not. Two lists are equal when they
     * hold equal elements in any order, e.g. [A, B] and [B, A]. Sorting copies leaves the caller's
     * lists untouched.
     */
    private boolean equalLists(List<CommonModifierDto> one, List<CommonModifierDto> two) {
        if (one == null && two == null) {
            return true;
        }

        if ((one == null && two != null) || one != null && two == null) {
            return false;

        }

        // The size check returns early and skips both sorts when the answer is already known.
        if (one.size() != two.size()) {
            return false;
        }

        // order-independent comparison
        List<CommonModifierDto> oneSorted = new ArrayList<>(one);
        List<CommonModifierDto> twoSorted = new ArrayList<>(two);
        Collections.sort(oneSorted);
        Collections.sort(twoSorted);
        return oneSorted.equals(twoSorted);
    }

    /**
     * Uses the same null handling and order-independent comparison as equalLists, applied to the
     * related modifier DTOs.
     */
    private boolean equalRelatedLists(List<RelatedModifierDto> set1, List<RelatedModifierDto> set2) {

        if (set1 == null && set2 == null) {
            return true;
        }

        if ((set1 == null && set2 != null) || (set1 != null && set2 == null)) {
            return false;
        }
        if (set1.size() != set2.size()) {
            return false;
        }

        // order-independent comparison
        List<RelatedModifierDto> oneListSorted = new ArrayList<>(set1);
        List<RelatedModifierDto> secondListSorted = new ArrayList<>(set2);
        Collections.sort(oneListSorted);
        Collections.sort(secondListSorted);
        return oneListSorted.equals(secondListSorted);
    }

    /**
     * Prefixes the quantity, e.g. quantity 2 gives "2 x " followed by the full name without a
     * forced unit.
     */
    public String getQtyAndFullNameSafe() {
        String qty = quantity + " x ";
        return qty + getFullName(false);
    }

    /**
     * A weighed line (measuredAmount set) gets ", amount unit" appended, with the amount formatted
     * by formatThreeDecimals. Otherwise the unit is appended only when alwaysIncludeUom is true. A
     * null or empty name is replaced by the nameless placeholder first.
     */
    public String getFullName(boolean alwaysIncludeUom) {
        String name2 = this.name;
        if (TextUtils.isEmpty(name2)) {
            name2 = NAMELESS_ORDER_ITEM;
        }
        if (measuredAmount != null) {

            return name2 + ", " + Formatter.formatThreeDecimals(measuredAmount) + " " + UOM.getNameSafe(uom);
        } else if (alwaysIncludeUom) {
            return name2 + ", " + UOM.getNameSafe(uom);
        } else {
            return name2;
        }
    }

    /**
     * Joins modifier names with " / " by prefixing every entry and then cutting off the first
     * separator, e.g. entries A and B build " / A / B" and return "A / B". A null or empty list
     * returns "" early, because the substring call would throw on a builder shorter than the
     * separator.
     */
    public String getModifiersAsString() {
        if (Utilities.isEmptyCollection(modifiers)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < modifiers.size(); i++) {
            Modifier one = modifiers.get(i);
            sb.append(" / ");
            sb.append(one.getNameAndQtySafe());
        }
        return sb.substring(" / ".length());
    }

    /**
     * Builds a new line from a menu selection. The flat modifiers list gets related modifiers
     * first, then common ones, each wrapped in a Modifier. The typed lists are the selection's own
     * list objects, not copies.
     */
    public static OrderItem from(MenuItemSelection menuItemSelection) {
        OrderItem orderItem = new OrderItem();
        orderItem.quantity = menuItemSelection.menuItem.quantity;
        orderItem.menuItemId = menuItemSelection.menuItem.menuItemId;

        orderItem.uom = menuItemSelection.menuItem.getUomSafe();
        orderItem.commonModifiers = menuItemSelection.commonModifiers;
        orderItem.relatedModifiers = menuItemSelection.relatedModifiers;

        orderItem.modifiers = new ArrayList<>();
        if (orderItem.relatedModifiers != null) {
            for (RelatedModifierDto one : orderItem.relatedModifiers) {
                orderItem.modifiers.add(new Modifier(one, null));
            }
        }
        if (orderItem.commonModifiers != null) {
            for (CommonModifierDto one : orderItem.commonModifiers) {
                orderItem.modifiers.add(new Modifier(one, null));
            }
        }

        orderItem.measuredAmount = menuItemSelection.basePrice;
        orderItem.userSpecifiedPrice = menuItemSelection.overridePrice;

        orderItem.menuItemVersionId = menuItemSelection.menuItem.menuItemVersionId;
        orderItem.menuItemVersionIds = menuItemSelection.menuItem.menuItemVersionIds;

        // Overwrites the quantity taken from the menu item above, so the selection's own quantity
        // is the one kept.
        orderItem.quantity = menuItemSelection.quantity;

        return orderItem;
    }

    /**
     * Normalises a seat of 0 or below to 1 and stores it, so later direct reads of the seat field
     * also see 1.
     */
    public int getSeat() {
        if (seat <= 0) {
            seat = 1;
        }
        return seat;
    }

    /**
     * Returns true as soon as one discount has isAggregated set; a null or empty list gives false.
     */
    public boolean hasAggregatableDiscounts() {
        if (!Utilities.isEmptyCollection(discounts)) {
            int size = discounts.size();
            for (int i = 0; i < size; i++) {
                DiscountInfo di = discounts.get(i);
                if (di.isAggregated) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds commonModifiers and relatedModifiers from the flat modifiers list: COMMON_MODIFIER
     * entries go to the common list and every other type goes to the related list. When modifiers
     * is null, both typed lists keep their current values. Returns this so calls can be chained.
     */
    public OrderItem prepareForUpdate() {
        if (modifiers != null) {
            commonModifiers = new ArrayList<>();
            relatedModifiers = new ArrayList<>();
            for (Modifier one : modifiers) {
                if (one.modifierType == ModifierType.COMMON_MODIFIER) {
                    commonModifiers.add(CommonModifierDto.from(one));
                } else {
                    relatedModifiers.add(RelatedModifierDto.from(one));
                }
            }
        }
        return this;
    }


    /**
     * A line counts as committed once it has been sent to the kitchen printer or its status is
     * DONE or IN_PROGRESS; a null status counts as not committed.
     */
    public boolean isSentToKitchenOrDoneOrInProgress() {
        return sentToKitchenPrinter || (orderItemStatus == ReadyStatus.DONE)
               || (orderItemStatus == ReadyStatus.IN_PROGRESS);
    }

    /**
     * A non-aggregate discount replaces every existing discount, while an aggregate one is
     * appended. For example, [D1] plus non-aggregate D2 gives [D2], and then aggregate D3 gives
     * [D2, D3].
     */
    public void addDiscount(AddDiscountRequest discount) {
        if (discounts == null) {
            discounts = new ArrayList<>();
        }
        if (!discount.isAggregate) {
            discounts.clear();
        }
        discounts.add(new DiscountInfo(discount));
    }

    /**
     * Per-unit price including tax: calculatedPrice divided by quantity to two decimals, rounding
     * half down. For example, 10.01 over 2 is 5.005, which gives 5.00. A quantity of 0 makes
     * divide throw ArithmeticException.
     */
    public BigDecimal getPriceWithTax() {
        return calculatedPrice.divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_DOWN);
    }

    /**
     * Copies by serialising this line to JSON and parsing it back as the same runtime class, so a
     * subclass instance yields a subclass copy and the copy keeps the same orderItemId.
     */
    public OrderItem copy() {
        String json = JsonUtils.toJson(this);
        return JsonUtils.fromJson(json, this.getClass());
    }

    /**
     * Null-safe course: an unset course reads as 0.
     */
    public int getCourseSafe() {
        return course == null ? 0 : course;
    }

    /**
     * Per-unit net price from calculatedPriceWithoutTax, rounded the same way as getPriceWithTax.
     * If that field is null, the problem is logged and the tax-inclusive per-unit price is
     * returned instead.
     */
    public BigDecimal getPriceWithDiscount() {
        BigDecimal netTotal;
        if (calculatedPriceWithoutTax == null) {
            AppLogger.logException(new PosFailThrowable("oi.calculatedPriceWithoutTax is null for order "
                    + orderId + " orderItem " + orderItemId));
            return getPriceWithTax();
        } else {
            netTotal = calculatedPriceWithoutTax;
        }

        return netTotal.divide(new BigDecimal(quantity), 2, BigDecimal.ROUND_HALF_DOWN);
    }

    /**
     * Source-retention marker listing the int values used by the type field; it is not kept at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
        int NORMAL = 0;
        int SELECTED_FREE_ITEM = 1;
        int AUTOMATIC_ITEM = 2;
    }

    public boolean isGiftPromo() {
        return orderItemType == OrderItemType.PromoItem;
    }


    /**
     * The menuItemVersionIds object wins whenever it is present, even if its itemVersionId is
     * null; the plain menuItemVersionId is used only when that object is absent.
     */
    public String getMenuItemVersionId() {
        if (menuItemVersionIds != null) {
            return menuItemVersionIds.itemVersionId;

        } else {
            return menuItemVersionId;
        }
    }

    /**
     * The count may change only for lines that are neither promo gifts nor committed to the
     * kitchen.
     */
    public boolean countCanBeAltered() {
        boolean isPromoItem = isGiftPromo();
        return !isPromoItem && !isSentToKitchenOrDoneOrInProgress();
    }

    /**
     * Returns true only when the selection has the same menuItemId, this line has no entries in
     * any of its three modifier lists, the seats match when onlySameSeat is set, and this line's
     * count can still be altered. The request's own modifiers are not checked. The seat test reads
     * the seat field directly rather than through getSeat. Precondition: the request's menuItemId
     * is non-null.
     */
    public boolean canFoldRequest(MenuItemSelection request, boolean onlySameSeat, int seatIfIndicated) {
        if (!request.menuItem.menuItemId.equals(this.menuItemId)) {
            return false;
        }
        if (!Utilities.isEmptyCollection(modifiers)
            || !Utilities.isEmptyCollection(relatedModifiers)
            || !Utilities.isEmptyCollection(commonModifiers)) {
            return false;
        }
        if (onlySameSeat && (seatIfIndicated != this.seat)) {
            return false;
        }
        return countCanBeAltered();
    }
}
