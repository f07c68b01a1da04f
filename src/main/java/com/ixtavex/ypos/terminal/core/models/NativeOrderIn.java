/*
 * Turns a cached order and the menu cache tree into a flat order object made of public fields. The
 * NativeOrderIn constructor walks the order's items, skips automatic ones and turns each of the
 * rest into a NativeOrderItem. Each NativeOrderItem looks up the current menu item to refresh
 * price list item version ids for itself and its modifiers, then sorts its discounts into plain,
 * open and markup lists. Order-level pending discounts are sorted the same way and promo codes are
 * taken from the cached state. DiscountPresenter.removeDiscountVersion gets the finished object
 * last, and newTest builds a small order straight from a NativeMenu.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.fixers.DiscountPresenter;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@SuppressWarnings("PMD.LongVariable")
public class NativeOrderIn {
    public String store_id;
    public String order_id;
    public int order_type;
    public List<NativeOrderItem> order_items = new ArrayList<>(0);
    public int order_items_count = 0; // number of regular items (without free items)
    public int free_items_count = 0;  // how many free order items we have in the order
    public int free = 0;
    public List<NativeDiscount> order_discounts = new ArrayList<>(0);
    public List<NativeDiscount> order_open_discounts = new ArrayList<>(0);
    public List<NativeDiscount> order_markups = new ArrayList<>(0);
    /**
     * Set from Clock when the object is created, so each instance records its own construction
     * time.
     */
    public long calc_promo_at_date = Clock.currentTimeMillis();
    public List<String> promo_codes = new ArrayList<>();

    // The order type:
    // • 	1 – Dine in
    // • 	2 – Tab
    // • 	3 – Take out
    // • 	4 – Delivery
    // • 	5 – Quick order
    // • 	6 – Bar
    private enum OrderType {
        DINEIN(1),
        TAB(2),
        TAKEOUT(3),
        DELIVERY(4),
        QUICK(5),
        BAR(6);
        private final int codeValue;
        OrderType(int codeValue) {
            this.codeValue = codeValue;
        }
        /**
         * Maps five of the model's order types to their codes; any other value reaches default and
         * throws PosFailThrowable, which aborts the NativeOrderIn constructor.
         */
        public static OrderType from(com.ixtavex.ypos.terminal.core.models.OrderType orderType) {
            switch (orderType) {
                case DINE_IN:
                    return DINEIN;
                case TAB:
                    return TAB;
                case TAKE_OUT:
                    return TAKEOUT;
                case DELIVERY:
                    return DELIVERY;
                case QUICK:
                    return QUICK;
                default:
                    throw new PosFailThrowable("Unknown order type " + orderType);
            }
        }
    }

    /**
     * Leaves every field at its initializer; newTest fills it by hand.
     */
    public NativeOrderIn() {
    }

    public NativeOrderIn(MenuCacheTree menuCacheTree, CachedOrder cachedOrder) {
        Order order = cachedOrder.order;
        this.store_id = order.storeId;
        this.order_id = order.orderId;
        this.order_type = OrderType.from(order.type).codeValue;

        // A null item list leaves order_items empty and both counters at 0.
        if(order.orderItems != null) {
            for (OrderItem orderItem: order.orderItems) {
                if (orderItem.type == OrderItem.Type.AUTOMATIC_ITEM) {
                    // items of type 2 are skipped
                    continue;
                }

                // type 0 counts as a regular item, type 1 as a free item
                switch (orderItem.type) {
                    case OrderItem.Type.NORMAL:
                        order_items_count += 1;
                        break;
                    case OrderItem.Type.SELECTED_FREE_ITEM:
                        free_items_count += 1;
                        break;
                }

                // Items whose type is neither of the two counted ones are still added, but they
                // raise neither counter.
                order_items.add(new NativeOrderItem(menuCacheTree, orderItem, cachedOrder));
            }
        }

        // Markups go to order_markups whatever their is_open value; every other discount is split
        // on is_open, so an open money-off discount lands in order_open_discounts.
        if (!Utilities.isEmptyCollection(cachedOrder.state.pendingDiscounts)) {
            for (NativeDiscount pendingDiscount :
                    cachedOrder.state.pendingDiscounts) {
                if (pendingDiscount.is_markup) {
                    order_markups.add(pendingDiscount);
                } else {
                    if (!pendingDiscount.is_open) {
                        order_discounts.add(pendingDiscount);
                    } else {
                        order_open_discounts.add(pendingDiscount);
                    }
                }
            }
        }

        if (!Utilities.isEmptyCollection(cachedOrder.state.promoCodes)) {
            // Shares the state's list rather than copying it; when that list is null or empty, the
            // field keeps its own empty list.
            promo_codes = cachedOrder.state.promoCodes;
        }

        // Runs after every list has been filled, so it is given the whole order.
        DiscountPresenter.removeDiscountVersion(this);
    }

    /**
     * Needs a menu with at least three items, otherwise menuItems.get throws
     * IndexOutOfBoundsException. The three order items get quantities 1, 2 and 3, while
     * order_type, the counters and the discount lists keep their defaults.
     */
    public static NativeOrderIn newTest(NativeMenu menu, PosSession currentSession) {
        NativeOrderIn orderIn = new NativeOrderIn();
        orderIn.store_id = currentSession.getCredentials().storeInfo.id;
        orderIn.order_id = UUID.randomUUID().toString();
        for (int idx = 0; idx < 3; idx++) {
            NativeMenu.NativeMenuItem menuItem = menu.menuItems.get(idx);
            NativeOrderItem orderItem = new NativeOrderItem(menuItem);
            orderItem.quantity = idx+1;
            orderIn.order_items.add(orderItem);
        }
        return orderIn;
    }

    public static class NativeOrderItem {
        public String price_list_item_version_id;
        public String menu_item_version_id;
        public String order_item_id;
        public int quantity;
        public double weight;
        public int user_specified_price;
        public int type;
        public boolean exempt_taxes;
        public List<NativeCommonModifier> common_modifiers = new ArrayList<>(0);
        public List<NativeRelatedModifier> related_modifiers = new ArrayList<>(0);
        public List<NativeDiscount> order_item_discounts = new ArrayList<>(0);
        public List<NativeDiscount> order_item_open_discounts = new ArrayList<>(0);
        public List<NativeDiscount> order_item_markups = new ArrayList<>(0);

        /**
         * Sets a fresh random order_item_id and quantity 1 and copies menu_item_id into
         * menu_item_version_id; price, modifiers and discounts stay at their defaults.
         */
        public NativeOrderItem(NativeMenu.NativeMenuItem menuItem) {
            this.menu_item_version_id = menuItem.menu_item_id;
            this.order_item_id = UUID.randomUUID().toString();
            this.quantity = 1;
        }

        public NativeOrderItem(MenuCacheTree menuCacheTree, OrderItem orderItem, CachedOrder cachedOrder) {
            this.menu_item_version_id = orderItem.getMenuItemVersionId();
            this.order_item_id = orderItem.orderItemId;
            this.quantity = orderItem.quantity;

            // The order item's own priceListItemVersionId is the fallback. When the menu item is
            // found, its current value replaces it; when it is not found, the failure is logged,
            // not thrown, and building goes on with the stored id.
            MenuItem menuItem = menuCacheTree.getMenuItemById(orderItem.menuItemId);
            this.price_list_item_version_id = orderItem.priceListItemVersionId;
            if(menuItem == null) {
                AppLogger.logException(
                        new PosFailThrowable("cannot get actual priceListItemVersionId for menuItemid=" + orderItem.menuItemId +
                                " orderId=" + orderItem.orderId +
                                " orderItemId=" + orderItem.orderItemId));
            } else {
                this.price_list_item_version_id = menuItem.priceListItemVersionId;
            }

            // menuItem may be null here; the modifier constructors then keep each modifier's own
            // price list item version id.
            if (orderItem.commonModifiers != null) {
                for (CommonModifierDto cm : orderItem.commonModifiers) {
                    common_modifiers.add(new NativeCommonModifier(menuItem, cm));
                }
            }
            if (orderItem.relatedModifiers != null) {
                for (RelatedModifierDto rm : orderItem.relatedModifiers) {
                    related_modifiers.add(new NativeRelatedModifier(menuItem, rm));
                }
            }

            // A null userSpecifiedPrice or measuredAmount leaves the matching field at 0.
            if (orderItem.userSpecifiedPrice != null) {
                this.user_specified_price = AmountConverter.toMinorUnits(orderItem.userSpecifiedPrice);
            }
            if (orderItem.measuredAmount != null) {
                this.weight = orderItem.measuredAmount.doubleValue();
            }

            if (!Utilities.isEmptyCollection(orderItem.discounts)) {
                for (DiscountInfo pendingDiscount :
                        orderItem.discounts) {
                    // skip discounts without an id and promotional campaign discounts
                    if (pendingDiscount.discountId != null &&
                            pendingDiscount.discountType != DiscountType.PromotionalCampaign) {
                        // is_markup comes from the menu cache lookup by discount id and version,
                        // not from the DiscountInfo itself.
                        NativeDiscount discount = new NativeDiscount(pendingDiscount, menuCacheTree.isMarkup(pendingDiscount.discountId, pendingDiscount.discountVersionId));
                        if (discount.is_markup) {
                            order_item_markups.add(discount);
                        } else {
                            if (!discount.is_open) {
                                order_item_discounts.add(discount);
                            } else {
                                order_item_open_discounts.add(discount);
                            }

                        }
                    }
                }
            }

            this.type = orderItem.type;
            // True only when the state's exempt list exists and holds this orderItemId.
            this.exempt_taxes = (cachedOrder.state.taxExemptOrderItems != null
                    && cachedOrder.state.taxExemptOrderItems.contains(orderItem.orderItemId));
        }
    }

    public static class NativeCommonModifier {
        public String price_list_item_version_id;
        public String order_modifier_id;
        public String common_modifier_version_id;
        public int quantity;
        public double weight;
        public int user_specified_price;

        public NativeCommonModifier(MenuItem menuItem, CommonModifierDto cm) {
            this.order_modifier_id = cm.modifierId;
            this.common_modifier_version_id = cm.getCommonModifierVersionId();
            this.quantity = cm.quantity;
            if (cm.measuredAmount != null) {
                this.weight = cm.measuredAmount.doubleValue();
            }
            if (cm.userSpecifiedPrice != null) {
                this.user_specified_price = AmountConverter.toMinorUnits(cm.userSpecifiedPrice);
            }

            // Same fallback as the order item: the stored id is kept unless the current menu item
            // has a common modifier with this modifierId.
            this.price_list_item_version_id = cm.priceListItemVersionId;
            if(menuItem != null) {
                CommonModifier modifier = menuItem.findCommonModifier(cm.modifierId);
                if(modifier!= null) {
                    this.price_list_item_version_id = modifier.priceListItemVersionId;
                }
            }
        }
    }

    public static class NativeRelatedModifier {
        public String price_list_item_version_id;
        public String order_modifier_id;
        public String related_modifier_version_id;
        public int quantity;
        public double weight;
        public int user_specified_price;

        public NativeRelatedModifier(MenuItem menuItem, RelatedModifierDto rm) {
            this.order_modifier_id = rm.relatedModifierId;
            this.related_modifier_version_id = rm.getRelatedModifierVersionId();
            this.quantity = rm.quantity;

            if (rm.measuredAmount != null) {
                this.weight = rm.measuredAmount.doubleValue();
            }
            if (rm.userSpecifiedPrice != null) {
                this.user_specified_price = AmountConverter.toMinorUnits(rm.userSpecifiedPrice);
            }

            // The stored id is kept unless the current menu item has a related modifier with this
            // relatedModifierId.
            this.price_list_item_version_id = rm.priceListItemVersionId;
            if(menuItem != null) {
                RelatedModifier modifier = menuItem.findRelatedModifier(rm.relatedModifierId);
                if(modifier!= null) {
                    this.price_list_item_version_id = modifier.priceListItemVersionId;
                }
            }
        }
    }

    /**
     * value_type 1 means money off, with value in minor units, and 2 means a percent; these codes
     * match NativeMenu.NativeDiscount.
     */
    public static class NativeDiscount {
        public boolean is_open;
        public String discountId;
        public int value_type;
        public int value;
        public String discount_version_id;
        public boolean is_markup;

        public NativeDiscount(DiscountInfo d, boolean isMarkup) {
            this.is_open = d.isOpen;
            this.discountId = d.discountId;
            if (d.discountValueType == DiscountValueType.MONEY_OFF) {
                this.value_type = 1;
                this.value = AmountConverter.toMinorUnits(d.value);
            } else {
                this.value_type = 2;
                // fromCalcLib decides how a percent value is scaled; either way intValue
                // truncates, so a CalcLib value of 0.125 becomes 12.5 and then 12.
                if (d.fromCalcLib) {
                    // Values from CalcLib are fractions (0.12 means 12%),
                    // so they are converted to a percent between 0 and 100.
                    this.value = d.value.multiply(new BigDecimal(100)).intValue();
                } else {
                    // Other percent values are taken as already whole, and the fraction is
                    // dropped, so 12.5 becomes 12.
                    this.value = d.value.intValue();
                }
            }
            this.discount_version_id = d.discountVersionId;
            this.is_markup = isMarkup;
        }

        /**
         * isMarkup is a Boolean unboxed into the field, so it must not be null; percent values
         * here are not multiplied by 100, unlike the CalcLib case above.
         */
        public NativeDiscount(AddDiscountRequest d, Boolean isMarkup) {
            this.discount_version_id = d.discountVersionId;
            this.is_markup = isMarkup;
            this.is_open = d.isOpen;
            this.discountId = d.discountId;
            if (d.valueType == DiscountValueType.MONEY_OFF) {
                this.value_type = 1;
                this.value = AmountConverter.toMinorUnits(d.discountValue);
            } else {
                this.value_type = 2;
                this.value = d.discountValue.intValue();
            }
        }
    }

}
