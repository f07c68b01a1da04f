/*
 * Flattens a cached menu tree into plain lists of nested value objects whose public fields and
 * @SerializedName keys give the shape Gson writes. The NativeMenu constructor reads the MenuCache
 * once and hands each cache entry to the matching nested class constructor. Those constructors
 * copy fields, turn money values into ints through AmountConverter and turn BigDecimal values into
 * doubles. Item-to-tax links are grouped by menu item id first, so each NativeMenuItem can fetch
 * its own taxes. Every object is filled only in its constructor.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.models.menu.Coupon;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.CommonModifierCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.ExtraCharge;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTreeHelper;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuItem2TaxCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuItemCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.ModifierGroupsCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.PriceList;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.PriceListItemCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.RelatedModifiersCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TaxCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TenderSettings;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every list starts empty and the constructor appends to it; coupons is the one list that may be
 * replaced outright instead of filled.
 */
@SuppressWarnings("PMD.LongVariable")
public class NativeMenu {
    public boolean mode1;
    public List<NativeMenuItem> menuItems = new ArrayList<>();
    public List<NativeModifier> commonModifiers = new ArrayList<>();
    public List<NativeModifier> relatedModifiers = new ArrayList<>();
    public List<NativeTax> taxes = new ArrayList<>();
    public List<NativeDiscount> discounts = new ArrayList<>();
    public String store_id;
    public String base_price_list_id;
    public long time_zone_offset;
    public boolean price_includes_taxes;
    public List<NativeTenderSettings> tender_settings = new ArrayList<>();
    public List<Coupon> coupons = new ArrayList<>();
    public List<NativePriceList> price_lists = new ArrayList<>();
    public List<NativeModifierGroup> common_modifiers_groups = new ArrayList<>();
    public List<NativeModifierGroup> related_modifiers_groups = new ArrayList<>();

    /**
     * Copies the store-level settings, then builds each output list in turn from the matching
     * MenuCache map or list. No list depends on another, except that taxesByMenuItemId must exist
     * before the menu items are built.
     */
    public NativeMenu(MenuCacheTree menuCacheTree) {
        MenuCache menu = menuCacheTree.menuCache;
        this.store_id = menu.storeId;
        this.base_price_list_id = menu.priceListId;
        // Scaled by 1000, so a utcOffsetSec of 3600 gives 3600000, the same offset counted in
        // thousandths.
        this.time_zone_offset = menu.utcOffsetSec * 1000;
        this.price_includes_taxes = menu.priceIncludesTax;

        // Built once here so that each NativeMenuItem does a single map lookup by its menu item
        // id.
        Map<String, List<MenuItem2TaxCache>> taxesByMenuItemId = MenuCacheTreeHelper.getTaxesByMenuItemId(menu.menuItem2Taxes);

        for (MenuItemCache item : menu.menuItems.values()) {
            menuItems.add(
                new NativeMenuItem(item, taxesByMenuItemId)
            );
        }

        for (CommonModifierCache modifier : menu.commonModifiers.values()) {
            commonModifiers.add(new NativeModifier(modifier));
        }
        for (RelatedModifiersCache modifier : menu.relatedModifiers.values()) {
            relatedModifiers.add(new NativeModifier(modifier));
        }
        for (TaxCache tax : menu.taxes.values()) {
            taxes.add(new NativeTax(tax));
        }
        // Each modifier group becomes one common group; has_first_free_quantity is true only for a
        // positive freeQuantity, so 2 gives true and 0 gives false.
        for (ModifierGroupsCache group : menu.modifierGroups.values()) {
            common_modifiers_groups.add(
                    new NativeModifierGroup(
                            group.id,
                            group.freeQuantity,
                            group.freeQuantity > 0
                    )
            );
        }

        // Related modifiers repeat their group's data on every modifier, so this set of seen
        // groupIds keeps one entry per group. The first modifier met for a group supplies its free
        // quantity, and later modifiers of that group are not consulted.
        Set<String> addedRelated = new HashSet<String>();
        for (RelatedModifiersCache modifier : menu.relatedModifiers.values()) {
            // add each related modifier group only once
            if (!addedRelated.contains(modifier.groupId)) {
                related_modifiers_groups.add(
                        new NativeModifierGroup(
                                modifier.groupId,
                                modifier.groupFreeQuantity,
                                modifier.groupFreeQuantity > 0
                        )
                );
                addedRelated.add(modifier.groupId);
            }
        }

        for (Discount d: menu.discountsAndMarkups) {
            discounts.add(new NativeDiscount(d));
        }

        for (TenderSettings ts: menu.tenders) {
            tender_settings.add(new NativeTenderSettings(ts));
        }

        // When the menu has coupons, the field points to that same list object rather than a copy;
        // otherwise it keeps its own empty list, so it is never null after this step.
        if (menu.coupons != null) {
            coupons = menu.coupons;
        }

        for (PriceList priceList: menuCacheTree.menuCache.priceLists) {
            price_lists.add(new NativePriceList(priceList));
        }
    }

    /**
     * Common base for menu items and modifiers, each of which passes its priceListItemVersionId up
     * to this constructor.
     */
    private static class NativeRecipeItem {
        public NativeRecipeItem(String versionId) {
        }
    }

    public static class NativeMenuItem extends NativeRecipeItem {
        @SerializedName(value = "mid")
        String menu_item_id;

        @SerializedName(value = "midv")
        String menu_item_version_id;

        @SerializedName(value = "p")
        double points_quota;

        @SerializedName(value = "w")
        boolean weightable;

        @SerializedName(value = "iop")
        boolean is_open_price;

        @SerializedName(value = "mci")
        String menu_category_id;

        @SerializedName(value = "bs")
        int bitSettings;

        @SerializedName(value = "t")
        List<NativeMenuItemTax> taxes;

        public NativeMenuItem(MenuItemCache item, Map<String, List<MenuItem2TaxCache>> taxesByMenuItemId) {
            super(item.priceListItemVersionId);
            this.menu_item_id = item.menuItemId;
            this.menu_item_version_id = item.menuItemVersionId;
            // A missing pointsQuota is sent as 0.0 rather than left absent.
            this.points_quota = item.pointsQuota == null ? 0.0 : item.pointsQuota.doubleValue();
            this.weightable = item.measurable;
            this.is_open_price = item.isOpenPrice;
            this.menu_category_id = item.menuCategoryId;
            this.bitSettings = item.bitSettings;

            // taxes stays null when the item has no tax links or only an empty list of them;
            // otherwise it holds one NativeMenuItemTax per link, in the link order.
            List<MenuItem2TaxCache> menuItem2Taxes = taxesByMenuItemId.get(menu_item_id);
            if(!Utilities.isEmptyCollection(menuItem2Taxes)) {
                taxes = new ArrayList<>();
                for(MenuItem2TaxCache menuItem2Tax: menuItem2Taxes) {
                    taxes.add(new NativeMenuItemTax(menuItem2Tax));
                }
            }
        }
    }

    /**
     * Both constructors copy the same fields, one from a common and one from a related modifier
     * cache entry. first_free_quantity is always 0 here, while the group objects built in
     * NativeMenu carry each group's free quantity.
     */
    public static class NativeModifier extends NativeRecipeItem {
        public String id;
        public String modifier_group_version_id;
        public boolean weightable;
        public boolean is_open_price;
        public int first_free_quantity;

        public NativeModifier(CommonModifierCache modifier) {
            super(modifier.priceListItemVersionId);
            this.id = modifier.versionId;
            this.modifier_group_version_id = modifier.groupId;
            this.first_free_quantity = 0;
            this.weightable = modifier.measurable;
            this.is_open_price = modifier.isOpenPrice;
        }

        public NativeModifier(RelatedModifiersCache modifier) {
            super(modifier.priceListItemVersionId);
            this.id = modifier.versionId;
            this.modifier_group_version_id = modifier.groupId;
            this.first_free_quantity = 0;
            this.weightable = modifier.measurable;
            this.is_open_price = modifier.isOpenPrice;
        }
    }

    public static class NativeTax {
        public String tax_id;
        public String tax_version_id;
        public double tax_rate;

        public NativeTax(TaxCache tax) {
            this.tax_id = tax.taxId;
            this.tax_version_id = tax.taxVersionId;
            // Rounded to two decimals with ROUND_HALF_DOWN before becoming a double, so 8.125
            // gives 8.12 and 8.126 gives 8.13; a null taxRate throws NullPointerException.
            this.tax_rate = tax.taxRate.setScale(2, BigDecimal.ROUND_HALF_DOWN).doubleValue();
        }
    }

    /**
     * value is in minor units when value_type is VALUE_TYPE_MONEY_OFF and a whole percent
     * otherwise.
     */
    public static class NativeDiscount {
        public static final int VALUE_TYPE_MONEY_OFF = 1;
        public static final int VALUE_TYPE_PERCENT = 2;
        public String version_id;
        public int value_type;
        public int value;
        public int bitSettings;
        public boolean is_markup;
        public int items_type;
        public List<String> menu_category_ids;
        public List<String> menu_item_ids;

        public NativeDiscount(Discount discount) {
            this.version_id = discount.discountVersionId;
            // Any type other than MONEY_OFF is treated as a percent, and intValue drops the
            // fraction, so 12.7 becomes 12.
            if (discount.type == DiscountValueType.MONEY_OFF) {
                this.value_type = VALUE_TYPE_MONEY_OFF;
                this.value = AmountConverter.toMinorUnits(discount.value);
            } else {
                this.value_type = VALUE_TYPE_PERCENT;
                this.value = discount.value.intValue();
            }
            this.bitSettings = discount.bitSettings;
            this.is_markup = discount.isMarkup;
            this.items_type = discount.itemsType.code;
            // The id lists are left null for other item types.
            switch (discount.itemsType) {
                case MenuCategories:
                    // A null source list becomes an empty list, so for these two item types the
                    // matching id list is never null.
                    this.menu_category_ids = Utilities.firstNonNull(discount.menuCategoryIds, Collections.emptyList());
                    break;
                case MenuItems:
                    this.menu_item_ids = Utilities.firstNonNull(discount.menuItemIds, Collections.emptyList());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each bound and amount goes through AmountConverter.toMinorUnits. The no_lower_bound and
     * no_upper_bound flags record that the source bound was null, so a consumer can tell an absent
     * bound from whatever number the conversion returns for it.
     */
    public static class NativeExtraCharge {
        public final boolean is_surcharge;
        public final int lower_bound;
        public final boolean no_lower_bound;
        public final int upper_bound;
        public final boolean no_upper_bound;
        public final int minimum;
        public final double percent;
        public final int absolute;

        public NativeExtraCharge(ExtraCharge ec, boolean isSurcharge) {
            this.is_surcharge = isSurcharge;
            this.lower_bound = AmountConverter.toMinorUnits(ec.tenderAmountLowerBound);
            this.no_lower_bound = ec.tenderAmountLowerBound == null;
            this.upper_bound = AmountConverter.toMinorUnits(ec.tenderAmountUpperBound);
            this.no_upper_bound = ec.tenderAmountUpperBound == null;
            this.minimum = AmountConverter.toMinorUnits(ec.minimumExtraCharge);
            // A null percentExtraCharge becomes 0.0.
            this.percent = ec.percentExtraCharge != null ? ec.percentExtraCharge.doubleValue() : 0.0;
            this.absolute = AmountConverter.toMinorUnits(ec.absoluteExtraCharge);
        }
    }

    public static class NativeTenderSettings {
        public String tender_id;
        public int tender_type;
        public int service_fee_count;
        public int surcharges_count;
        public int precision;
        public int rounding_type;
        public boolean no_rounding;
        public List<NativeExtraCharge> extra_charges = new ArrayList<>(10);
        public List<String> surcharge_taxes_ids = new ArrayList<>();

        public NativeTenderSettings(TenderSettings ts) {
            this.tender_id = ts.tenderId;
            this.tender_type = ts.tenderType.code;
            // Service fees are added before surcharges, so the first service_fee_count entries of
            // extra_charges are fees and the next surcharges_count entries are surcharges. For
            // example, two fees and one surcharge give [fee, fee, surcharge] with counts 2 and 1.
            for (ExtraCharge ec: ts.serviceFees) {
                extra_charges.add(new NativeExtraCharge(ec, false));
                service_fee_count++;
            }
            for (ExtraCharge ec: ts.surcharges) {
                extra_charges.add(new NativeExtraCharge(ec, true));
                surcharges_count++;
            }
            // Appends the tender's tax ids; a null surchargeTaxesIds would make addAll throw
            // NullPointerException.
            surcharge_taxes_ids.addAll(ts.surchargeTaxesIds);
            this.precision = ts.precision;
            // A null roundingType is sent as rounding_type 0 with no_rounding true, so
            // no_rounding, not the 0, is what marks an absent rounding type.
            this.rounding_type = ts.roundingType == null ? 0 : ts.roundingType.apiVal;
            this.no_rounding = ts.roundingType == null;
        }
    }

    public static class NativePriceList {
        public String price_list_id;
        public List<NativePriceListItem> price_list_items = new ArrayList<>();

        /**
         * One priced entry of a price list, written under the short keys p, r and o, with its
         * price converted to an int through AmountConverter.
         */
        public static class NativePriceListItem {
            @SerializedName(value = "p")
            public String price_list_item_version_id;
            @SerializedName(value = "r")
            public String recipe_item_version_id;
            @SerializedName(value = "o")
            public int original_price;
            public NativePriceListItem(PriceListItemCache priceListItem) {
                this.price_list_item_version_id = priceListItem.priceListItemVersionId;
                this.recipe_item_version_id = priceListItem.recipeItemVersionId;
                this.original_price = AmountConverter.toMinorUnits(priceListItem.price);
            }
        }

        public NativePriceList(PriceList priceList) {
            this.price_list_id = priceList.priceListId;
            // A null priceListItems leaves price_list_items empty rather than null.
            if (priceList.priceListItems != null) {
                for(PriceListItemCache priceListItem: priceList.priceListItems) {
                    price_list_items.add(new NativePriceListItem(priceListItem));
                }
            }
        }
    }

    /**
     * One link between a menu item and a tax version, written under keys v and o; order_types is
     * copied unchanged from the cache entry.
     */
    public static class NativeMenuItemTax {
        @SerializedName(value = "v")
        public final String tax_version_id;
        @SerializedName(value = "o")
        public final int order_types;

        public NativeMenuItemTax(MenuItem2TaxCache menuItem2Tax) {
            this.tax_version_id = menuItem2Tax.taxVersionId;
            this.order_types = menuItem2Tax.orderTypes;
        }
    }
}
