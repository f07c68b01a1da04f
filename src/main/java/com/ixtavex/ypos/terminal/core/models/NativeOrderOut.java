/*
 * Plain data model for an outgoing order payload whose public snake_case fields are filled
 * directly and read as a whole. newTest builds a sample order from the session's store id and the
 * first three menu items, with quantities 1, 2 and 3. The order and each item get a fresh random
 * UUID. Most list fields start as empty lists so items, discounts and taxes can be added without
 * null checks, while promo_codes_ids and employee_points start as null.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.PosSession;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NativeOrderOut {
    /**
     * Needs menu.menuItems to hold at least three entries, or get throws
     * IndexOutOfBoundsException, and needs the session's credentials and storeInfo to be non-null.
     */
    public static NativeOrderOut newTest(NativeMenu menu, PosSession posSession) {
        NativeOrderOut ordToSend = new NativeOrderOut();
        ordToSend.store_id = posSession.getCredentials().storeInfo.id;
        ordToSend.order_id = UUID.randomUUID().toString();
        for (int i = 0; i < 3; ++i) {
            NativeOrderItem orderItem = new NativeOrderItem(menu.menuItems.get(i));
            // Replaces the constructor's default of 1, so the three items get quantities 1, 2 and
            // 3.
            orderItem.quantity = i + 1;
            ordToSend.order_items.add(orderItem);
        }
        return ordToSend;
    }

    public static class NativeOrderItem {
        public String menu_item_version_id;
        public String order_item_id;
        public int quantity;
        public List<NativeCommonModifier> common_modifiers = new ArrayList<>(0);
        public List<NativeRelatedModifier> related_modifiers = new ArrayList<>(0);
        public List<NativeDiscount> order_item_discounts = new ArrayList<>(0);
        public List<NativeTax> order_item_taxes = new ArrayList<>(0);

        public int price_original;
        public int user_specified_price;
        public int price_with_discount;
        public int price_with_tax;
        public int price_total_with_discount;
        public int price_total_with_tax;
        public double weight;
        public String price_list_item_version_id;

        /**
         * Copies only the menu item's version id; all price fields stay 0 and the modifier,
         * discount and tax lists stay empty. Each call draws a new order_item_id, so two items
         * built from the same menu item remain distinct.
         */
        public NativeOrderItem(NativeMenu.NativeMenuItem menuItem) {
            this.menu_item_version_id = menuItem.menu_item_version_id;
            this.order_item_id = UUID.randomUUID().toString();
            this.quantity = 1;
        }
     }

    public static class NativeCommonModifier {

    }


    public static class NativeRelatedModifier {

    }

    public static class NativeEmployeePoints {
        public BigDecimal employee_points;
        public int points_type;
    }


    public static class NativeAvailableFreeItem {
        public String coupon_id;
        public List<String> menu_item_ids = new ArrayList<>(0);
        public List<String> menu_categories_ids = new ArrayList<>(0);
        public Integer max_quantity_to_add = 0;
    }

    public static class NativeDiscount {
        public String id;
        public String version_id;
        public int total_amount;
        public int one_amount;
        public int type;
        public int value_type;
        public int value;
        public int bitSettings;

        /**
         * Only bit 2 of bitSettings marks a discount that can be aggregated; any other bits are
         * ignored here.
         */
        private static final int BIT_SETTINGS_IS_AGGREGATABLE = 0x4;

        public boolean isAggregatable() {
            // The mask gives either 0 or 4, so the test holds only when bit 2 is set: bitSettings
            // 6 gives 6 & 4 = 4 and true, while 3 gives 0 and false.
            return (bitSettings & BIT_SETTINGS_IS_AGGREGATABLE) > 0;
        }
    }

    public static class NativeTax {
        public String tax_id;
        public String tax_version_id;
        public int tax_exempt_total_amount;
        public double tax_rate;
        public int total_amount;
        public int potential_total_amount;
        public int one_amount;
    }

    public int amount;
    public String store_id;
    public String order_id;
    public NativeEmployeePoints employee_points;

    public List<NativeOrderItem> order_items = new ArrayList<>(0);
    public List<NativeDiscount> order_discounts = new ArrayList<>(0);
    public List<NativeAvailableFreeItem> available_free_items = new ArrayList<>(0);
    public List<String> promo_codes_ids;
    public int error_code;
}
