/*
 * Keeps an Order together with the local working state a terminal needs to price, pay for and sync
 * it while it sits in a cache. applyNativeOrder copies the calculator's amounts, discounts, taxes,
 * free items and promo codes into the order and its State. onTryProcess then checks the tenders
 * and parks the attempt in state.tryPayTransaction, and onSaveTransaction commits it as the saved
 * payment or refund and appends a Transaction to the order. Sync progress is tracked by
 * lastSyncRequestTs, syncSub and the synced flag, which onSyncSuccess sets only for the latest
 * request. Fields marked transient, the pending payment and the sync subscription, are skipped by
 * Gson's default serialization.
 */
package com.ixtavex.ypos.terminal.core.models.cache;

import com.google.gson.reflect.TypeToken;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.ui.AmountConverter;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.CollectionUtils;
import com.ixtavex.ypos.terminal.common.util.DateUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.ReceiptBuilder;
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateDiscount;
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateEmployeePoints;
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateRequest;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.DiscountInfo;
import com.ixtavex.ypos.terminal.core.models.DiscountType;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FreeItems;
import com.ixtavex.ypos.terminal.core.models.NativeCalcRenderResult;
import com.ixtavex.ypos.terminal.core.models.NativeOrderIn;
import com.ixtavex.ypos.terminal.core.models.NativeOrderOut;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChange;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChangeRequest;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentTransactionType;
import com.ixtavex.ypos.terminal.core.models.PinPadData;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.SurchargeTax;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.core.models.Transaction;
import com.ixtavex.ypos.terminal.core.models.menu.Coupon;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.offline.OfflineCalculator;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;

import rx.Subscription;

public class CachedOrder {
    /**
     * Gson type for a String-keyed map of cached orders; an anonymous TypeToken subclass is needed
     * because generic type arguments are erased at runtime.
     */
    public static final Type MAP_TYPE = new TypeToken<Map<String, CachedOrder>>() {
    }.getType();
    private static final String LOG_TAG = "CachedOrder";

    public Order order;
    /**
     * Created eagerly, so callers can read state fields without first checking state for null.
     */
    public State state = new State();
    /**
     * Null until the first applyNativeOrder call, which replaces it with a fresh list every time.
     */
    public List<FreeItems> availableFreeItems;
    public boolean synced; // true if everything has been synced
    public Map<String, BigDecimal> priceOverrides; // orderItemId/position number - price override
    public Boolean priceIncludesTax;
    /**
     * Handle of the sync in flight; replace it only through setNewSyncSub so the previous one gets
     * unsubscribed.
     */
    public transient Subscription syncSub;
    public long lastSyncTs; // millis since epoch
    /**
     * onSyncSuccess compares the reply's timestamp with this value to decide whether the order is
     * completely synced.
     */
    public long lastSyncRequestTs; // timestamp of the latest sync request

    /**
     * Starts with a default State, no price overrides and synced false, so a new order counts as
     * not yet synced.
     */
    public static CachedOrder fromNewOrder(Order order) {
        CachedOrder cachedOrder = new CachedOrder();
        cachedOrder.order = order;
        return cachedOrder;
    }

    public CachedOrder onSyncSuccess(Order request, long requestTs) {
        // Only the reply to the newest request counts. If requests went out at ts 100 and 200 and
        // the reply for 100 arrives, lastSyncRequestTs is 200, so synced stays false and the
        // overrides and status changes are kept.
        synced = lastSyncRequestTs == requestTs;
        if (synced) {
            priceOverrides = null;
            // Copies the reply's order number onto this order.
            order.number = request.number;
            lastSyncTs = Clock.nowMillis();
            // Status changes are cleared only after a complete sync; userSetNewStatus starts
            // collecting them again.
            state.statusChanges.clear();
        }
        AppLogger.logDebug(LOG_TAG, "onSyncSuccess " + getShortInfo() + " is completely synced " + synced);
        return this;
    }

    public void setNewSyncSub(Subscription subscription) {
        // The previous subscription is cancelled before it is replaced, so only one is held at a
        // time; passing null just cancels the current one.
        if (syncSub != null) {
            if (!syncSub.isUnsubscribed()) {
                syncSub.unsubscribe();
            }
            syncSub = null;
        }
        syncSub = subscription;
    }

    public void onSyncUnsub(Subscription subscription) {
        // Identity check, so that an older subscription finishing late cannot clear or cancel a
        // newer one that has already replaced it.
        if (subscription == syncSub) {
            setNewSyncSub(null);
        }
    }

    public boolean isValidCachedOrder(DateTime currTime) {
        // True only when the order and its created time are both set and created is after
        // currTime; isNeedToDelete treats every other case as removable.
        return order != null && order.created != null && order.created.isAfter(currTime);
    }

    public CreateOrUpdateRequest constructSyncRequest() {
        return CreateOrUpdateRequest.from(this);
    }

    public BigDecimal getPriceOverride(String orderItemId) {
        // Returns null when no override map exists yet or the id or alias was never put.
        return priceOverrides == null ? null : priceOverrides.get(orderItemId);
    }

    public void putPriceOverride(String orderItemIdorAlias, BigDecimal newPrice) {
        // The map is created lazily with capacity 1, and onSyncSuccess resets it to null after a
        // complete sync.
        if (priceOverrides == null) {
            priceOverrides = new HashMap<>(1);
        }
        priceOverrides.put(orderItemIdorAlias, newPrice);
    }

    /**
     * Compact description for log lines; the created time and its age in days are added only when
     * a created time is present.
     */
    public String getShortInfo() {
        if (order != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(' ').append(order.orderId);
            sb.append(' ').append(order.number);
            sb.append(' ').append(order.type);
            sb.append(" synced ").append(synced);
            if (order.created != null) {
                sb.append(' ').append(order.created);
                long days = DateUtils.daysSince(new Date(order.created.getMillis()));
                sb.append(" age days: ").append(days);
            }
            return sb.toString();
        } else {
            return "No inner order!";
        }
    }

    public boolean isNeedToDelete(DateTime currTime) {//once it is synced with the server
        // && binds tighter than ||, so an invalid order is always removable, while a valid one is
        // removable only once it is synced and also closed, voided or canceled; an unsynced closed
        // order is kept.
        return !isValidCachedOrder(currTime)
                || synced && (order.isClosed() || order.status == OrderStatus.VOID || order.status == OrderStatus.CANCELED);
    }

    public void userSetNewStatus(String reason, OrderStatus status) {
        // The change is also queued with the current payment status in statusChanges (recreated
        // here if null), and getOrderStatusHistory reads it from there.
        order.status = status;
        if (state.statusChanges == null) {
            state.statusChanges = new ArrayList<>();
        }
        state.statusChanges.add(OrderStatusChangeRequest.from(reason, status, order.paymentStatus));
        if (status == OrderStatus.VOID) {
            state.surcharge = BigDecimal.ZERO;
            state.serviceFee = BigDecimal.ZERO;
        }
    }

    /**
     * Used when there is nothing to price: it clears the amount and the per-item taxes but leaves
     * items, discounts and promo codes as they are.
     */
    public void applyEmptyOrder() {
        order.amount = BigDecimal.ZERO;
        state.taxesByOrderItem = new HashMap<>();
    }

    /**
     * Updates 'orderItems' with the calculations from the NativeOrderOut response.
     */
    public void applyNativeOrder(NativeOrderOut NativeOrderOut, MenuCacheTree menuCacheTree) {
        // Native amounts are in minor units and are converted first; order.amount starts from the
        // calculator's total and is corrected per item below.
        order.amount = AmountConverter.fromMinorUnits(NativeOrderOut.amount);
        state.taxesByOrderItem = new HashMap<>();
        ArrayList<CreateOrUpdateDiscount> newOrderLevelDiscounts = new ArrayList<>();
        // Each native item is matched to a local item by orderItemId. Native items with no local
        // match are ignored, and local items with no native entry keep their old prices but lose
        // their taxes, because the map was just reset.
        for (NativeOrderOut.NativeOrderItem nNativeOrderItem : NativeOrderOut.order_items) {
            for (OrderItem orderItem : order.orderItems) {
                if (orderItem.orderItemId.equals(nNativeOrderItem.order_item_id)) {
                    orderItem.calculatedPriceWithoutTax = AmountConverter.fromMinorUnits(nNativeOrderItem.price_total_with_discount);
                    BigDecimal orderItemTotal = AmountConverter.fromMinorUnits(nNativeOrderItem.price_total_with_tax);
                    orderItem.calculatedPrice = orderItemTotal;
                    // The item price is recomputed locally as getPriceWithTax() times quantity,
                    // for example 2.50 × 4 = 10.00.
                    orderItem.calculatedPrice = orderItem.getPriceWithTax().multiply(new BigDecimal(orderItem.quantity));
                    // Shifts the order total by the gap between the calculator's item total and
                    // the recomputed price; a native 10.50 against a recomputed 10.00 lowers the
                    // amount by 0.50.
                    order.amount = order.amount.subtract(orderItemTotal.subtract(orderItem.calculatedPrice));

                    orderItem.basePrice = AmountConverter.fromMinorUnits(nNativeOrderItem.price_original);

                    orderItem.priceListItemVersionId = nNativeOrderItem.price_list_item_version_id;

                    if (nNativeOrderItem.order_item_discounts != null) {
                        orderItem.discounts = new ArrayList<>(nNativeOrderItem.order_item_discounts.size());
                        // Copy discount settings from the menu discounts
                        for (Discount discount : menuCacheTree.menuCache.discountsAndMarkups) {
                            for (NativeOrderOut.NativeDiscount nativeDiscount : nNativeOrderItem.order_item_discounts) {
                                if (discount.discountVersionId.equals(nativeDiscount.version_id)) {
                                    // bitSettings are copied onto the native discount before
                                    // DiscountInfo and CreateOrUpdateDiscount are built from it in
                                    // the next loop, so these two loops must stay in this order.
                                    nativeDiscount.bitSettings = discount.bitSettings;
                                }
                            }
                        }
                        for (NativeOrderOut.NativeDiscount nativeOrderItemDiscount : nNativeOrderItem.order_item_discounts) {
                            Discount discount = null;
                            // Promotional campaign discounts are resolved as coupons and wrapped
                            // in a Discount, while other types are looked up by version id; either
                            // lookup can leave discount null, and null is passed on as is.
                            if (nativeOrderItemDiscount.type == DiscountType.PromotionalCampaign.codeValue) {
                                Coupon coupon = menuCacheTree.menuCache.getCoupon(nativeOrderItemDiscount.version_id);
                                if (coupon != null) {
                                    discount = new Discount(coupon);
                                }
                            } else {
                                discount = menuCacheTree.menuCache.getDiscountByVersionId(nativeOrderItemDiscount.version_id);
                            }

                            DiscountInfo orderDiscount = new DiscountInfo(nativeOrderItemDiscount,
                                    discount,
                                    menuCacheTree);

                            orderItem.discounts.add(orderDiscount);
                            // Every item discount is also offered to the list that replaces
                            // state.orderLevelDiscounts after the loop.
                            new CreateOrUpdateDiscount(nativeOrderItemDiscount, discount, orderItem.orderItemId, menuCacheTree)
                                    .addSelfTo(newOrderLevelDiscounts);
                        }
                    } else {
                        // An item whose native entry has no discounts gets an empty list instead
                        // of keeping its old discounts.
                        orderItem.discounts = new ArrayList<>(0);
                    }

                    // tax
                    if (nNativeOrderItem.order_item_taxes != null) {
                        // Keyed by order item id; an item with no native tax list gets no entry.
                        state.taxesByOrderItem.put(nNativeOrderItem.order_item_id, nNativeOrderItem.order_item_taxes);
                    }

                    // Only the first local item with this id is updated.
                    break;
                }
            }
        }
        // Replaced as a whole, so discounts from earlier calculations do not linger.
        state.orderLevelDiscounts = newOrderLevelDiscounts;

        // Points are replaced only when the calculator returns them; otherwise the last value
        // stays.
        if (NativeOrderOut.employee_points != null) {
            state.employeePoints = new CreateOrUpdateEmployeePoints(NativeOrderOut.employee_points,
                    PosAccount.getSession().getKitchenModule().currentUserId());
        }

        // Always a fresh list, which is empty when the calculator offers no free items.
        availableFreeItems = new ArrayList<>();
        if (NativeOrderOut.available_free_items != null) {
            for (NativeOrderOut.NativeAvailableFreeItem nativeFreeItem : NativeOrderOut.available_free_items) {
                availableFreeItems.add(new FreeItems(nativeFreeItem));
            }
        }

        // refresh state.promoCodes
        state.promoCodes = new ArrayList<>();
        // Coupon ids the menu cache cannot resolve, and coupons without a promo code, are logged
        // and skipped, so promoCodes can be shorter than promo_codes_ids.
        if (!CollectionUtils.isEmptyCollection(NativeOrderOut.promo_codes_ids)) {
            for (String couponId : NativeOrderOut.promo_codes_ids) {
                Coupon coupon = menuCacheTree.menuCache.getCoupon(couponId);
                if (coupon == null) {
                    AppLogger.logError(LOG_TAG, " failed to find coupon id=" + couponId);
                    continue;
                }
                String promoCode = coupon.findPromoCode();
                if (promoCode == null) {
                    AppLogger.logError(LOG_TAG, " failed to find promoCode for  couponId=" + couponId);
                    continue;
                }
                state.promoCodes.add(promoCode);
            }
        }
    }

    /**
     * Validates the tenders against the order amount and keeps the transaction as pending.
     */
    public void onTryProcess(RequestTransaction transaction, CachedOrderContext context) {
        // Rejected before state is touched, so an empty order never leaves a pending transaction
        // behind.
        if (CollectionUtils.isEmptyCollection(order.orderItems)) {
            throw new PosFailThrowable(PosFailType.CANNOT_PAY_FOR_EMPTY_ORDER);
        }

        // Stored before validation so that onSaveTransaction can pick it up; each payment check
        // below clears it again before throwing.
        state.tryPayTransaction = transaction;

        if (transaction.transaction.transType == PaymentTransactionType.PAYMENT) {
            BigDecimal totalBillAmount = context.order.order.amount; // no tips included

            BigDecimal tenderAmount = BigDecimal.ZERO;
            BigDecimal surchargeAmount = BigDecimal.ZERO;
            BigDecimal serviceFee = BigDecimal.ZERO;
            BigDecimal roundedDelta = BigDecimal.ZERO;
            BigDecimal tipsAmount = BigDecimal.ZERO;
            List<SurchargeTax> surchargeTaxList = new ArrayList<>();

            BigDecimal changeAmount = null;
            // With the flag on, OfflineCalculator works from the bill plus tips and supplies the
            // surcharge, service fee, rounding, surcharge taxes and change. With the flag off,
            // those stay zero and change is derived below.
            if (BuildFlags.isEnabled()) {
                for (RequestTransaction.TenderParams ten : transaction.transaction.tenders) {
                    tenderAmount = tenderAmount.add(ten.amount);
                    tipsAmount = tipsAmount.add(ten.tipAmount);
                }
                totalBillAmount = totalBillAmount.add(tipsAmount);
                NativeCalcRenderResult result = OfflineCalculator.getInstance().calcTenderParams(context, totalBillAmount, transaction.transaction.tenders,
                        transaction.transaction.ignoreRounding, transaction.transaction.ignoreSurcharge, transaction.transaction.surchargeTaxExempt);
                surchargeAmount = surchargeAmount.add(result.surcharge_amount);
                serviceFee = serviceFee.add(result.service_fee_amount);
                roundedDelta = roundedDelta.add(result.rounded_delta);
                changeAmount = result.change_amount;
                surchargeTaxList.addAll(result.surcharge_taxes);
            } else {
                for (RequestTransaction.TenderParams ten : transaction.transaction.tenders) {
                    totalBillAmount = totalBillAmount.add(ten.tipAmount);
                    tipsAmount = tipsAmount.add(ten.tipAmount);
                    tenderAmount = tenderAmount.add(ten.amount);
                }
            }

            // Example: an amount of 20.00 plus 2.00 tips, a 0.50 surcharge, no fee and -0.02
            // rounding gives 22.48 to collect.
            BigDecimal orderAmount = totalBillAmount
                    .add(surchargeAmount)
                    .add(serviceFee)
                    .add(roundedDelta);

            if (changeAmount == null) {// calculate change based on total bill
                // Example: tenders of 25.00 against 22.48 leave 2.52 change; a negative result
                // means the tenders do not cover the bill.
                changeAmount = tenderAmount.subtract(orderAmount);
            }

            if (changeAmount.compareTo(BigDecimal.ZERO) < 0) {
                state.tryPayTransaction = null;
                throw new PosFailThrowable(PosFailType.NOT_ENOUGH_MONEY);
            }

            // With a single tender, change is allowed only when that tender is cash; any other
            // single tender must match the total exactly.
            if ((changeAmount.compareTo(BigDecimal.ZERO) > 0) && (transaction.transaction.tenders.size() == 1) &&
                    (TenderType.from(transaction.transaction.tenders.get(0).tenderType) != TenderType.CA)) {
                state.tryPayTransaction = null;
                throw new PosFailThrowable(PosFailType.CHANGE_NOT_ALLOWED);
            }

            // With split tenders, the cash part must cover the change; 10.00 in cash plus a card
            // cannot return 12.00.
            if ((changeAmount.compareTo(BigDecimal.ZERO) > 0) && transaction.transaction.tenders.size() > 1 &&
                    transaction.transaction.getTenderAmount(TenderType.CA).compareTo(changeAmount) < 0) {
                state.tryPayTransaction = null;
                throw new PosFailThrowable(PosFailType.CHANGE_NOT_ALLOWED);
            }

            // only assign state in case no exception has been thrown!
            state.surcharge = surchargeAmount;
            state.serviceFee = serviceFee;
            // totalAmount includes tips, surcharge, fee and rounding; onSaveTransaction later
            // copies it into order.amount.
            state.totalAmount = orderAmount;
            state.roundedDelta = roundedDelta;
            state.surchargeTaxes = surchargeTaxList;
            state.tips = tipsAmount;
        } else {
            // A refund needs the current employee to be allowed to refund the saved total. It
            // reuses the fiscal and pin pad data of state.savedPayTransaction.
            if (!context.currentEmployee.canRefund(state.totalAmount)) {
                throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_REFUND);
            }

            transaction.paymentInfo.fiscalData = state.savedPayTransaction.paymentInfo.fiscalData;
            transaction.paymentInfo.pinPadData = state.savedPayTransaction.paymentInfo.pinPadData;
        }
    }

    public BigDecimal getCalculatedAmount() {
        // After onSaveTransaction with a checked total, this holds the collected total including
        // tips.
        return order.amount;
    }

    public void onSaveTransaction(RequestTransaction.TransactionPaymentInfo transactionPaymentInfo, CachedOrderContext context) {
        // Expects a prior successful onTryProcess. The pending transaction receives the payment
        // info, the time and the current employee's id, which is null when there is no current
        // employee.
        RequestTransaction payTransaction = state.tryPayTransaction;
        payTransaction.paymentInfo = transactionPaymentInfo;
        payTransaction.created = Clock.now();
        Employee currentEmployee = PosAccount.getSession().getKitchenModule().currentEmployee();
        payTransaction.employeeId = currentEmployee != null ? currentEmployee.userId : null;

        if (!transactionPaymentInfo.isRefund) {
            state.savedPayTransaction = payTransaction;
            state.savedPayTransactionDate = Clock.now();
            order.paymentStatus = PaymentStatus.FULL_PAID_NOT_REFUNDED;

            // Tips are reconciled only when onTryProcess stored a total.
            if (state.totalAmount != null) {
                BigDecimal ccTipsFromTrans = BigDecimal.ZERO; // we need to take into acc 'extraTips'
                for (RequestTransaction.TenderParams tenderParams : state.savedPayTransaction.transaction.tenders) {
                    if (tenderParams.tenderType == TenderType.CC.toWcfEnum()) {
                        if (tenderParams.tipAmount != null) {
                            ccTipsFromTrans = ccTipsFromTrans.add(tenderParams.tipAmount);
                        }
                    }
                }
                {//checks in which tender tip was hidden, extra tips support
                    BigDecimal ccTipsFromPp = BigDecimal.ZERO; // we need to take into acc 'extraTips'
                    if (transactionPaymentInfo.pinPadData != null) {
                        List<PinPadData> pps = transactionPaymentInfo.pinPadData;
                        // Pin pad entries are matched to credit card tenders by position, so the
                        // i-th entry updates the i-th CC tender.
                        for (int i = 0; i < pps.size(); i++) {
                            PinPadData pinPadData = pps.get(i);
                            if (pinPadData.tipAmount != null) {
                                ccTipsFromPp = ccTipsFromPp.add(pinPadData.tipAmount);
                                RequestTransaction.TenderParams restTender = state.savedPayTransaction.transaction.getTender(TenderType.CC, i);
                                restTender.syncWith(pinPadData);
                                pinPadData.tipAmount = BigDecimal.ZERO; // preventing duplicate sum
                            }
                        }
                    }

                    // Pin pad tips beyond those already in the CC tenders are added to the total
                    // and to the tips; tenders carrying 2.00 in tips and pin pad tips of 3.00 add
                    // 1.00, while a lower pin pad sum changes nothing.
                    BigDecimal extraTips = ccTipsFromPp.subtract(ccTipsFromTrans);
                    if (extraTips.compareTo(BigDecimal.ZERO) > 0) {
                        AppLogger.logDebug("add extra tips " + Formatter.formatAmount(extraTips));
                        state.totalAmount = state.totalAmount.add(extraTips);
                        state.tips = state.tips.add(extraTips);
                    }
                }

                order.amount = state.totalAmount;
                order.tipAmount = state.tips;
            }

            // Receipts are built after the amounts are updated, and the first receipt's tips and
            // payment type then overwrite order.tipAmount and paidBy; the receipt list must not be
            // empty.
            List<RestaurantOrderReceipt> restaurantOrderReceiptList = ReceiptBuilder.buildReceipts(context);
            RestaurantOrderReceipt oneReceipt = restaurantOrderReceiptList.get(0);
            order.tipAmount = oneReceipt.tips;
            order.paidBy = oneReceipt.paymentType;
            // A payment starts a new transaction list, while a refund appends to the existing one
            // below.
            order.transactions = new ArrayList<>(2);
        } else {
            // processing refund
            state.savedRefundTransaction = payTransaction;
            order.paymentStatus = PaymentStatus.FULL_PAID_FULL_REFUNDED;
            state.savedRefundTransactionDate = Clock.now();
        }

        Transaction transaction = new Transaction(payTransaction, order);
        order.transactions.add(transaction);
    }

    public boolean wantSync() {
        // Only voided or closed orders ask for a sync.
        return order.isVoid() || order.isClosed();
    }

    public List<RestaurantOrderReceipt> getReceipts(CachedOrderContext context) {
        return ReceiptBuilder.buildReceipts(context);
    }

    public List<OrderStatusChange> getOrderStatusHistory() {
        // Returns an empty list when there are no pending changes or the list is null.
        List<OrderStatusChange> orderStatusChangeList = new ArrayList<>();
        if (state.statusChanges != null) {
            for (OrderStatusChangeRequest statusChange : state.statusChanges) {
                OrderStatusChange wcfChange = new OrderStatusChange(statusChange);
                orderStatusChangeList.add(wcfChange);
            }
        }
        return orderStatusChangeList;
    }

    public void addDeletedOrderItem(OrderItem oldOrderItem, int deletedQuantity) {
        // At most 30 deleted items are kept; any further deletion is logged and dropped.
        if (state.deletedOrderItems.size() >= 30) {
            AppLogger.logWarn(LOG_TAG, "skip addDeletedOrderItem due overflow, " +
                    30 + " for order " + oldOrderItem.orderId + " and orderItemId " + oldOrderItem.orderItemId);
            return;
        }

        // make sure we have at least 1 or higher quantity of deleted item in cache.
        deletedQuantity = deletedQuantity <= 0 ? 1 : deletedQuantity;

        // The copy gets the deleted quantity and a fresh id; deleting 0 of an item stores a copy
        // with quantity 1.
        OrderItem deletedOrderItem = oldOrderItem.copy();
        deletedOrderItem.quantity = deletedQuantity;
        deletedOrderItem.orderItemId = UUID.randomUUID().toString(); // new id, in case the same item is deleted multiple times

        state.deletedOrderItems.add(deletedOrderItem);
    }

    public void exceptionIfPaid() {
        // Fails when the order is already paid or refunded, or when a payment was started
        // (tryPayTransaction set) but has not been saved yet.
        if (order != null && order.isPaidOrRefunded()) {
            throw new PosFailThrowable(PosFailType.ALREADY_PAID);
        }

        if (state.savedPayTransaction == null && state.tryPayTransaction != null) {
            throw new PosFailThrowable(PosFailType.PAYMENT_IN_PROCESS);
        }
    }

    public void cancelPayment() {
        // Clears only the pending attempt; saved transactions are left untouched.
        if (state.tryPayTransaction != null) {
            state.tryPayTransaction = null;
        } else {
            // Reject transaction processing that has not started yet
            throw new PosFailThrowable(PosFailType.TRY_PAY_TRANSACTION_NOT_FOUND);
        }
    }

    public List<FreeItems> getAvailableFreeItems() {
        if (availableFreeItems != null) {
            // Returns a new list, so changes to it do not affect the cached one; null stays null
            // before the first calculation.
            return new ArrayList<>(availableFreeItems);
        } else {
            return null;
        }
    }

    /**
     * Per-order payment, sync and calculation state. Lists start empty and amounts start at zero,
     * except totalAmount and tips, which are null until a payment is checked.
     */
    public static class State {
        public List<OrderStatusChangeRequest> statusChanges = new ArrayList<>();
        /**
         * A pending attempt is not written by Gson; it lives only in memory between onTryProcess
         * and onSaveTransaction or cancelPayment.
         */
        public transient RequestTransaction tryPayTransaction;
        public RequestTransaction savedPayTransaction;
        public RequestTransaction savedRefundTransaction;
        public DateTime savedPayTransactionDate;
        public DateTime savedRefundTransactionDate;
        public BigDecimal surcharge = BigDecimal.ZERO;
        public BigDecimal serviceFee = BigDecimal.ZERO;
        public BigDecimal roundedDelta = BigDecimal.ZERO;
        public BigDecimal totalAmount;
        public List<String> taxExemptOrderItems = new ArrayList<>();
        public BigDecimal tips; // total tips

        public List<NativeOrderIn.NativeDiscount> pendingDiscounts;

        /**
         * Capped at 30 entries by addDeletedOrderItem.
         */
        public List<OrderItem> deletedOrderItems = new ArrayList<>();
        public List<String> promoCodes = new ArrayList<>();
        public CreateOrUpdateEmployeePoints employeePoints;//the last employee points.
        /**
         * Per-item taxes keyed by order item id; applyNativeOrder rebuilds the map and
         * applyEmptyOrder resets it to empty.
         */
        public Map<String, List<NativeOrderOut.NativeTax>> taxesByOrderItem;

        public List<SurchargeTax> surchargeTaxes = new ArrayList<>();
        /**
         * Null until the first applyNativeOrder call, which replaces the list as a whole.
         */
        public List<CreateOrUpdateDiscount> orderLevelDiscounts;
    }
}
