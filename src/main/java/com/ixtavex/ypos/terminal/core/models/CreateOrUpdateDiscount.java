/*
 * Builds order-level discount entries for a create-or-update request, each naming one discount
 * version and the order items it covers. The constructor seeds an entry with one item id, and
 * addSelfTo merges entries sharing a version id into one entry that lists all their items.
 */
package com.ixtavex.ypos.terminal.core.models;

import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;

import java.util.ArrayList;
import java.util.List;

public class CreateOrUpdateDiscount {

    public String discountVersionId;
    public DiscountType type;
    public List<String> orderItemIds = new ArrayList<>();
    public boolean isAggregate;
    public boolean isMarkup = false;

    /**
     * The native version id is kept for promotional campaigns, which are also marked aggregate;
     * for other types a known Discount's version id replaces it.
     */
    public CreateOrUpdateDiscount(NativeOrderOut.NativeDiscount natural, Discount discount, String orderItemId, MenuCacheTree cache) {
        this.discountVersionId = natural.version_id;
        this.type = DiscountType.getFromNative(natural.type);
        if (discount != null) {
            this.isMarkup = discount.isMarkup;
        }
        if (this.type == DiscountType.PromotionalCampaign) {
            isAggregate = true;
        } else if (discount != null) {
            discountVersionId = discount.discountVersionId;
        }
        orderItemIds.add(orderItemId);
    }

    /**
     * Repoints this entry at the given discount as a promotional campaign and appends the item's
     * id; the result is always false.
     */
    public boolean add(DiscountInfo discount, OrderItem item) {
        discountVersionId = discount.discountId;
        type = DiscountType.PromotionalCampaign;
        orderItemIds.add(item.orderItemId);
        return false;
    }

    /**
     * Only this entry's first item id is merged: a version-id match adds it to that entry if
     * absent and stops, e.g. a second entry for version V with item A leaves one V entry listing A
     * once.
     */
    public void addSelfTo(ArrayList<CreateOrUpdateDiscount> list) {
        boolean isNew = true;
        for (int j = 0, b = list.size(); j < b; j++) {
            CreateOrUpdateDiscount key = list.get(j);
            String orderItemId = orderItemIds.get(0);
            if (key.discountVersionId.equals(discountVersionId)) {
                if (!key.orderItemIds.contains(orderItemId)) {
                    key.orderItemIds.add(orderItemId);
                }
                isNew = false;
                break;
            }
        }
        if (isNew) {
            list.add(this);
        }
    }
}
