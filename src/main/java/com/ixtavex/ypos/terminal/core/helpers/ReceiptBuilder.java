/*
 * Builds printable receipt objects locally from a cached order and its saved payment state.
 * buildReceipts makes one pass per receipt, copying header fields, ordered items with their taxes,
 * modifiers and discounts, deleted items, tenders, merged taxes and store settings into a
 * RestaurantOrderReceipt. Store and terminal details come from the account credentials, and menu
 * data comes from the context's menu cache tree. The private helpers at the bottom turn deleted
 * items and their modifiers into plain ReceiptItem entries. When a refund transaction is saved, a
 * refund receipt follows the sale receipt and copies its subtotal, so the sale receipt must be
 * built first.
 */
package com.ixtavex.ypos.terminal.core.helpers;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.CommonModifierDto;
import com.ixtavex.ypos.terminal.core.models.DiscountInfo;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Modifier;
import com.ixtavex.ypos.terminal.core.models.ModifierType;
import com.ixtavex.ypos.terminal.core.models.NativeOrderOut;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.PromoCode;
import com.ixtavex.ypos.terminal.core.models.ReceiptSettings;
import com.ixtavex.ypos.terminal.core.models.ReceiptTax;
import com.ixtavex.ypos.terminal.core.models.RelatedModifier;
import com.ixtavex.ypos.terminal.core.models.RelatedModifierDto;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.SurchargeTax;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ReceiptBuilder {

    /**
     * Returns a list whose index 0 is the sale receipt and whose index 1, present only with a
     * saved refund transaction, is the refund receipt. The context, its order and the order state
     * are read without null checks.
     */
    public static List<RestaurantOrderReceipt> buildReceipts(CachedOrderContext oc) {
        Credentials creds = PosAccount.getCredentials();
        // Missing credentials are logged and replaced with empty Store and Terminal objects, so
        // later reads of creds.storeInfo and creds.terminalInfo find objects instead of null.
        if (creds == null || creds.storeInfo == null || creds.terminalInfo == null) {
            AppLogger.logException(new PosFailThrowable("Empty creds at constructing local receipt!"));
            creds = new Credentials();
            creds.storeInfo = new Store();
            creds.terminalInfo = new Terminal();
        }

        CachedOrder cachedOrder = oc.order;
        Order order = cachedOrder.order;
        // For example, an order with a saved refund transaction gives 2 passes and any other order
        // gives 1. The refund branch below relies on this, since index 1 exists only when that
        // transaction is set.
        int totalReceipts = cachedOrder.state.savedRefundTransaction != null ? 2 : 1;
        List<RestaurantOrderReceipt> receipts = new ArrayList<>();
        for (int i = 0; i < totalReceipts; i++) {
            RestaurantOrderReceipt receipt = new RestaurantOrderReceipt();

            receipt.orderId = order.orderId;
            receipt.transactionId = null;
            receipt.tips = order.tipAmount != null ? order.tipAmount : BigDecimal.ZERO;
            receipt.totalAmount = order.amount;
            // True when the order is neither paid nor refunded but a payment attempt with a tender
            // list is stored. Its tips, fees and rounding are then added to the total before any
            // payment is saved.
            boolean pendingPay = !order.isPaidOrRefunded() && cachedOrder.state.tryPayTransaction != null && cachedOrder.state.tryPayTransaction.transaction != null && cachedOrder.state.tryPayTransaction.transaction.tenders != null;
            if (pendingPay) {
                for (RequestTransaction.TenderParams tp: cachedOrder.state.tryPayTransaction.transaction.tenders) {
                    receipt.totalAmount = receipt.totalAmount.add(tp.tipAmount);
                }
                // Example: an order amount of 20.00 with one tender tipping 3.00, a service fee of
                // 1.00, a surcharge of 0.50 and a rounding delta of -0.02 gives a total of 24.48.
                receipt.totalAmount = receipt.totalAmount.add(cachedOrder.state.serviceFee).add(cachedOrder.state.surcharge).add(cachedOrder.state.roundedDelta);
                receipt.surcharge = cachedOrder.state.surcharge;
                receipt.serviceFee = cachedOrder.state.serviceFee;
                receipt.roundedDelta = cachedOrder.state.roundedDelta;
            }

            receipt.totalPaid = BigDecimal.ZERO;
            receipt.paymentType = null;
            receipt.isRefunded = false;
            receipt.orderNumber = order.number;
            receipt.transactionNumber = 0;
            if (oc.currentEmployee != null) {
                receipt.waiterName = oc.currentEmployee.getFullNameSafe();
                receipt.cashierName = oc.currentEmployee.getFullNameSafe();
            } else {
                receipt.waiterName = "";
                receipt.cashierName = "";
            }
            receipt.customerName = "";
            receipt.customerId = null;
            receipt.dateUtc = Clock.now();
            // The date prefers the saved refund, then the saved payment, then the current time.
            // Because both passes run this, both receipts of a refunded order carry the refund
            // date.
            if (cachedOrder.state.savedRefundTransactionDate != null) {
                receipt.dateUtc = cachedOrder.state.savedRefundTransactionDate;
            } else if (cachedOrder.state.savedPayTransactionDate != null) {
                receipt.dateUtc = cachedOrder.state.savedPayTransactionDate;
            }
            receipt.subTotal = order.amount;
            receipt.orderedItems = new ArrayList<>(0);
            receipt.discounts = new ArrayList<>(0); // all discounts at checkout
            receipt.markups = new ArrayList<>(0);

            // Calculate ordered items.
            for (OrderItem oi: order.orderItems) {
                RestaurantOrderReceipt.ReceiptOrderedItem roi = new RestaurantOrderReceipt.ReceiptOrderedItem();
                roi.orderItemId = oi.orderItemId;
                roi.title = oi.name;
                roi.quantity = oi.quantity;
                roi.priceOriginal = oi.basePrice;
                roi.priceWithTax = oi.getPriceWithTax();
                roi.priceWithDiscount = oi.getPriceWithDiscount();
                roi.priceTotalWithTax = oi.calculatedPrice;
                roi.priceTotalWithDiscount = oi.calculatedPriceWithoutTax;
                // A missing pre-tax total is logged and the with-tax total is used in its place,
                // so this field is not left null.
                if (roi.priceTotalWithDiscount == null) {
                    AppLogger.logException(new PosFailThrowable("oi.calculatedPriceWithoutTax is null for order " + order.orderId + " orderItem " + oi.orderItemId));
                    roi.priceTotalWithDiscount = roi.priceTotalWithTax;
                }
                roi.weight = oi.measuredAmount;
                roi.itemDiscount = null;
                roi.taxes = new ArrayList<>();
                // Per-item taxes come from the order state, keyed by order item id. An item with
                // no entry keeps an empty tax list.
                if (cachedOrder.state.taxesByOrderItem != null) {
                    List<NativeOrderOut.NativeTax> tmp = cachedOrder.state.taxesByOrderItem.get(roi.orderItemId);
                    if (tmp != null) {
                        for (NativeOrderOut.NativeTax tax : tmp) {
                            roi.taxes.add(new RestaurantOrderReceipt.ItemTax(tax, oc.menuCacheTree));
                        }
                    }
                }

                roi.isTaxExempt = cachedOrder.state.taxExemptOrderItems != null && cachedOrder.state.taxExemptOrderItems.contains(oi.orderItemId);

                // The menu item can be absent from the cache. In that case the kitchen printer
                // bits stay unset and related modifiers keep isPlural true.
                MenuItem menuItem = oc.menuCacheTree.getMenuItemById(oi.menuItemId);

                RestaurantOrderReceipt.ReceiptItem receiptMenuItem = new RestaurantOrderReceipt.ReceiptItem();
                if (menuItem != null) {
                    receiptMenuItem.kitchenPrinter = menuItem.bitKitchenPrinters;
                }
                receiptMenuItem.price = oi.calculatedPrice;
                receiptMenuItem.uom = oi.uom;
                receiptMenuItem.name = oi.name;
                receiptMenuItem.quantity = oi.quantity;
                receiptMenuItem.measuredAmount = oi.measuredAmount;
                roi.menuItem = receiptMenuItem;

                roi.relatedModifiers = new ArrayList<>(0);
                roi.commonModifiers = new ArrayList<>(0);
                if (oi.modifiers != null) {
                    for (Modifier mod: oi.modifiers) {
                        RestaurantOrderReceipt.ReceiptItem modItem = new RestaurantOrderReceipt.ReceiptItem();
                        modItem.name = mod.name;
                        modItem.quantity = mod.quantity;
                        modItem.price = mod.price;
                        modItem.uom = mod.uom;
                        modItem.measuredAmount = mod.measuredAmount;
                        // Modifiers get printer bits 0; only the menu item's ReceiptItem copies
                        // bitKitchenPrinters.
                        modItem.kitchenPrinter = 0;
                        modItem.localizations = new ArrayList<>();
                        // Defaults to true and is changed only for a related modifier found on the
                        // menu item. For example, a maxQuantity of 1 gives false and a maxQuantity
                        // of 3 gives true.
                        modItem.isPlural = true;

                        // Related modifiers go to their own list; every other modifier type goes
                        // to the common list.
                        if (mod.modifierType == ModifierType.RELATED_MODIFIER) {
                            if (menuItem != null) {
                                RelatedModifier relMod = menuItem.findRelatedModifier(mod.modifierId);
                                if (relMod != null) {
                                    modItem.isPlural = relMod.maxQuantity > 1;
                                } else {
                                    AppLogger.logException(new PosFailThrowable("constructReceipts relatedModifier is not found " + mod.modifierId));
                                }
                            }
                            roi.relatedModifiers.add(modItem);
                        } else {
                            roi.commonModifiers.add(modItem);
                        }
                    }
                }
                roi.seat = oi.seat;
                // A missing course becomes 0.
                roi.course = Utilities.firstNonNull(oi.course, 0);
                roi.sentToKitchenPrinter = oi.sentToKitchenPrinter;

                // distribute discounts by items and as well as general discounts
                roi.discounts = new ArrayList<>();
                roi.markups = new ArrayList<>();
                if (oi.discounts != null) {
                    for (DiscountInfo di: oi.discounts) {
                        // One copy per discount is shared by the receipt-level group and the
                        // item's own list. A discount the menu cache tree marks as a markup, by id
                        // and version, goes to the markups lists instead of the discount lists.
                        DiscountInfo discountCopy = new DiscountInfo(di);
                        List<RestaurantOrderReceipt.ReceiptDiscount> discounts = receipt.discounts;
                        List<DiscountInfo> itemDiscounts = roi.discounts;
                        if (oc.menuCacheTree.isMarkup(di.discountId, di.discountVersionId)) {
                            discounts = receipt.markups;
                            itemDiscounts = roi.markups;
                        }
                        boolean found = false;
                        // A copy joins an existing receipt entry when that entry's non-null
                        // discountId or non-null discountVersionId equals the copy's; otherwise it
                        // starts a new entry. For example, two items carrying the same discountId
                        // produce a single ReceiptDiscount that received both copies.
                        for (RestaurantOrderReceipt.ReceiptDiscount rd: discounts) {
                            if ((rd.discountId != null && Utilities.equalsSafe(rd.discountId, discountCopy.discountId)) ||
                                    (rd.discountVersionId != null && Utilities.equalsSafe(rd.discountVersionId, discountCopy.discountVersionId))) {
                                rd.add(discountCopy);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            discounts.add(new RestaurantOrderReceipt.ReceiptDiscount(discountCopy));
                        }
                        itemDiscounts.add(discountCopy);
                    }
                }

                receipt.orderedItems.add(roi);
            }
            // Calculate deleted items
            receipt.deletedOrderedItems = new ArrayList<>(0);
            // Deleted items are converted by deletedOrderItem, which reads the item's own related,
            // common and deleted modifier lists rather than the Modifier list used above.
            if (!Utilities.isEmptyCollection(cachedOrder.state.deletedOrderItems)) {
                for (OrderItem oi: cachedOrder.state.deletedOrderItems) {
                    receipt.deletedOrderedItems.add(deletedOrderItem(oi, oc));
                }
            }

            receipt.change = BigDecimal.ZERO;
            receipt.isTaxExempt = false;
            receipt.storeName = order.storeName;
            receipt.terminalName = creds.terminalInfo.getNameSafe();
            receipt.tenders = new ArrayList<>(0);
            // Runs after the pending-payment block. For an unpaid order without a pending payment
            // attempt the fee and surcharge fields end as zero here.
            if (cachedOrder.order.isPaidOrRefunded()) {
                receipt.serviceFee = cachedOrder.state.serviceFee;
                receipt.surcharge = cachedOrder.state.surcharge;
            } else if (!pendingPay) {
                receipt.serviceFee = BigDecimal.ZERO;
                receipt.surcharge = BigDecimal.ZERO;
            }
            // The refund receipt lists the tenders of the saved refund transaction. That
            // transaction is set whenever i is 1, because only then is totalReceipts 2.
            if (i == 1) {
                // additional refund receipt
                if (cachedOrder.state.savedRefundTransaction.transaction.tenders != null) {
                    for (RequestTransaction.TenderParams tp : cachedOrder.state.savedRefundTransaction.transaction.tenders) {
                        receipt.tenders.add(new RestaurantOrderReceipt.ReceiptTender(tp));
                    }
                }
                receipt.calcChangeAndTotalAmount(false, null);
                receipt.isRefunded = true;
                // Copies whatever subtotal the first receipt ended with, including any deduction
                // made in its saved-payment branch, so both receipts show the same subtotal.
                receipt.subTotal = receipts.get(0).subTotal;
            } else if (cachedOrder.state.savedPayTransaction != null) {
                // The sale receipt lists the saved payment's tenders. A receipt without a saved
                // payment keeps an empty tender list and its subtotal stays at the order amount.
                for (RequestTransaction.TenderParams tp : cachedOrder.state.savedPayTransaction.transaction.tenders) {
                    receipt.tenders.add(new RestaurantOrderReceipt.ReceiptTender(tp));
                }
                receipt.calcChangeAndTotalAmount(false, null);
                // Example: with an order amount of 50.00 and tips 5.00, surcharge 2.00 and service
                // fee 1.00 at this point, the subtotal becomes 42.00.
                receipt.subTotal = receipt.subTotal.subtract(receipt.tips).subtract(receipt.surcharge).subtract(receipt.serviceFee);
            }

            receipt.taxes = new ArrayList<>(0);
            // Taxes from all items are merged into one ReceiptTax per tax_id. The first occurrence
            // creates the entry with its definition from the menu cache, and later occurrences are
            // added to it. For example, two items taxed under the same id yield a single entry.
            if (cachedOrder.state.taxesByOrderItem != null) {
                for (List<NativeOrderOut.NativeTax> taxes : cachedOrder.state.taxesByOrderItem.values()) {
                    for (NativeOrderOut.NativeTax tax : taxes) {
                        boolean found = false;
                        for (ReceiptTax rt : receipt.taxes) {
                            if (rt.taxId.equals(tax.tax_id)) {
                                rt.add(tax);
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            receipt.taxes.add(new ReceiptTax(tax, oc.menuCacheTree.menuCache.taxes.get(tax.tax_id)));
                        }
                    }
                }
            }
            receipt.surchargeTaxes = new ArrayList<>();
            if (cachedOrder.state.surchargeTaxes != null) {
                // Surcharge taxes are not merged. Each becomes a new entry appended both to the
                // general tax list and to the separate surcharge list, so the same object appears
                // in both.
                for (SurchargeTax stax : cachedOrder.state.surchargeTaxes) {
                    ReceiptTax receiptTax = new ReceiptTax(stax, oc.menuCacheTree.menuCache.taxes.get(stax.taxId));
                    receipt.taxes.add(receiptTax);
                    receipt.surchargeTaxes.add(receiptTax);
                }
            }
            receipt.notes = order.notes;
            receipt.hiddenNote = order.hiddenNote;
            receipt.customerPointsEarned = 0;
            receipt.customerPointsSpent = 0;
            receipt.legalEntityName = creds.storeInfo.legalEntityName;
            receipt.legalEntityTaxNumber = creds.storeInfo.legalEntityTaxNumber;
            // Header settings come from the credentials' store, whereas storeName above comes from
            // the order itself.
            receipt.receiptSettings = new ReceiptSettings();
            receipt.receiptSettings.name = creds.storeInfo.name;
            receipt.receiptSettings.address = creds.storeInfo.address.getFullAddress();
            receipt.receiptSettings.endingPhrase = creds.storeInfo.receiptEndingPhrase;
            receipt.promoCodes = new ArrayList<>();
            // Each promo code string becomes its own PromoCode entry. An empty or missing
            // collection leaves the list empty.
            if (!Utilities.isEmptyCollection(cachedOrder.state.promoCodes)) {
                for (String promoCodeStr: cachedOrder.state.promoCodes) {
                    receipt.promoCodes.add(new PromoCode(promoCodeStr));
                }
            }

            receipts.add(receipt);
        }
        return receipts;
    }

    /**
     * Builds a slimmer record for a removed item: id, title, quantity, a menu item snapshot,
     * modifiers and the kitchen-sent flag, without taxes or discounts.
     */
    private static RestaurantOrderReceipt.DeletedReceiptOrderedItem deletedOrderItem(OrderItem oi, CachedOrderContext oc) {
        RestaurantOrderReceipt.DeletedReceiptOrderedItem roi = new RestaurantOrderReceipt.DeletedReceiptOrderedItem();

        roi.orderItemId = oi.orderItemId;
        roi.title = oi.name;
        roi.quantity = oi.quantity;

        MenuItem menuItem = oc.menuCacheTree.getMenuItemById(oi.menuItemId);
        // The name, price and printer bits come from the current menu cache entry, not from the
        // order item; only the measured amount comes from the order item.
        roi.menuItem = menuItemToItem(menuItem, oi.measuredAmount);

        roi.relatedModifiers = relatedModifierItems(oi.relatedModifiers);
        roi.commonModifiers = commonModifierItems(oi.commonModifiers);
        roi.deletedModifiers = modifierItems(oi.deletedModifiers);

        roi.sentToKitchenPrinter = oi.sentToKitchenPrinter;

        return roi;
    }

    /**
     * Each list helper returns an empty list when its input is null, so the deleted item's three
     * modifier lists are never null.
     */
    private static List<RestaurantOrderReceipt.ReceiptItem> commonModifierItems(List<CommonModifierDto> src) {
        List<RestaurantOrderReceipt.ReceiptItem> dst = new ArrayList<>(0);
        if (src != null) {
            for (CommonModifierDto commonModifierDto: src) {
                dst.add(commonModifierToItem(commonModifierDto));
            }
        }
        return dst;
    }

    private static List<RestaurantOrderReceipt.ReceiptItem> modifierItems(List<Modifier> src) {
        List<RestaurantOrderReceipt.ReceiptItem> dst = new ArrayList<>(0);
        if (src != null) {
            for (Modifier modifier: src) {
                dst.add(modifierToItem(modifier));
            }
        }
        return dst;
    }

    /**
     * For modifiers of deleted items only the name and quantity are copied, leaving price and
     * printer bits at their defaults.
     */
    private static RestaurantOrderReceipt.ReceiptItem modifierToItem(Modifier modifier) {
        RestaurantOrderReceipt.ReceiptItem dst = new RestaurantOrderReceipt.ReceiptItem();
        dst.name = modifier.name;
        dst.quantity = modifier.quantity;
        return dst;
    }

    private static RestaurantOrderReceipt.ReceiptItem commonModifierToItem(CommonModifierDto modifier) {
        RestaurantOrderReceipt.ReceiptItem dst = new RestaurantOrderReceipt.ReceiptItem();
        dst.name = modifier.name;
        dst.quantity = modifier.quantity;
        return dst;
    }

    private static List<RestaurantOrderReceipt.ReceiptItem> relatedModifierItems(List<RelatedModifierDto> src) {
        List<RestaurantOrderReceipt.ReceiptItem> dst = new ArrayList<>(0);
        if (src != null) {
            for (RelatedModifierDto relatedModifierDto: src) {
                dst.add(relatedModifierToItem(relatedModifierDto));
            }
        }
        return dst;
    }

    private static RestaurantOrderReceipt.ReceiptItem relatedModifierToItem(RelatedModifierDto modifier) {
        RestaurantOrderReceipt.ReceiptItem dst = new RestaurantOrderReceipt.ReceiptItem();
        dst.name = modifier.name;
        dst.quantity = modifier.quantity;
        return dst;
    }

    /**
     * A menu item missing from the cache yields a placeholder named "Nameless Modifier" with price
     * zero and no measured amount or printer bits.
     */
    private static RestaurantOrderReceipt.ReceiptItem menuItemToItem(MenuItem mi, BigDecimal measuredAmount) {
        RestaurantOrderReceipt.ReceiptItem dst = new RestaurantOrderReceipt.ReceiptItem();
        if (mi == null) {
            dst.name = "Nameless Modifier";
            dst.price = BigDecimal.ZERO;
            return dst;
        }
        dst.name = mi.name;
        dst.price = mi.price;
        dst.measuredAmount = measuredAmount;
        dst.kitchenPrinter = mi.bitKitchenPrinters;
        return dst;
    }
}
