/*
 * Contract for the controller behind the order screen. It joins the customer actions, discount
 * presenter and item actions into one type, then adds lifecycle hooks, totals, tenders, receipts,
 * tables and order-state commands. Its lifecycle methods and onActivityResult have the same shape
 * as Android activity callbacks, so the hosting screen drives an implementation. Asynchronous work
 * such as loading tenders or receipts and saving notes returns an rx Single. Status checks are
 * plain boolean getters, and commands return nothing.
 */
package com.ixtavex.ypos.terminal.order.checkout;

import android.content.Intent;

import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone2Store;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.order.DiscountPresenter;
import com.ixtavex.ypos.terminal.order.OrderItemActions;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Single;

/**
 * Because it extends all three interfaces, any implementation must also supply every customer,
 * discount and item method. Callers can then use it wherever one of those types is expected.
 */
public interface OrderScreenController extends OrderCustomerActions, DiscountPresenter, OrderItemActions {

    void onCreate();

    void onResume();

    void onPause();

    void onStart();

    void onStop();

    boolean isLoading();

    void onDestroy();

    void onRefresh();

    /**
     * Takes the request code, result code and Intent as an Android activity's result callback
     * delivers them.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    PaidByStatus getPaidByStatus();

    PaymentStatus getPaymentStatus();

    BigDecimal getTotalAmount();

    BigDecimal getNetTotal();

    BigDecimal getGrossTotal();

    BigDecimal getAmountPaid();

    BigDecimal getAmountTendered();

    BigDecimal getAmountRemaining();

    BigDecimal getAmountChange();

    BigDecimal getAmountDiscount();

    BigDecimal getPaidAmount();

    BigDecimal getChangeDue();

    BigDecimal getTipAmount();

    BigDecimal getBalanceDue();

    BigDecimal getDiscountAmount();

    BigDecimal getSubtotal();

    BigDecimal getTaxAmount();

    BigDecimal getServiceChargeAmount();

    BigDecimal getRefundAmount();

    BigDecimal getGratuityAmount();

    BigDecimal getTipBase();

    BigDecimal getTipTotal();

    BigDecimal getRoundingAdjustment();

    /**
     * Money values are BigDecimal throughout, so they keep an exact decimal scale instead of
     * binary floating point.
     */
    BigDecimal getTenderTotal(TenderType type);

    BigDecimal getTenderAmount(TenderType type, int value);

    boolean isCancelable();

    boolean isEditable2();

    boolean isDelivery();

    boolean isTakeaway();

    boolean isDineIn();

    boolean isPickup();

    boolean isRefundable();

    boolean hasTableOrders();

    boolean isHeld();

    boolean isSplitBill();

    boolean isPaid();

    boolean isFullyTendered();

    boolean isOverTendered();

    boolean isStoreOpen();

    boolean canPay();

    boolean isTaxExempt();

    boolean isStoreDelivery();

    void setTaxExempt(boolean flag);

    void refreshTotals();

    void clearPayments();

    void clearReceipts();

    void resetOrder();

    void reopenOrder();

    void submitOrder();

    void cancelOrder();

    void voidOrder();

    void closeOrder();

    void finishOrder();

    void printReceipt();

    int getGuestCount();

    void setGuestCount(int value);

    void setHeld(boolean flag);

    /**
     * The action is an RxJava Action0, which takes no arguments and returns nothing.
     */
    void setOnFinished(rx.functions.Action0 action);

    Map<String, BigDecimal> getTenderTotals();

    void replaceOrder(Order order);

    int getItemCount();

    boolean isLocked();

    void unlockOrder();

    int getSeatCount();

    boolean toggleSelection(boolean flag);

    boolean isSent();

    void removeTender(String tenderId);

    boolean hasTender(String tenderId);

    /**
     * This setter shares the (TenderType, int) signature of getTenderAmount.
     */
    void setTenderAmount(TenderType type, int value);

    /**
     * The tender list arrives through the returned Single instead of as a direct return value.
     */
    Single<List<Tender>> loadTenders();

    /**
     * Takes a server string and a ReceiptTender nested in RestaurantOrderReceipt.
     */
    void setTender(String server, RestaurantOrderReceipt.ReceiptTender receiptTender);

    Tender getLastTender();

    void setServer(String server);

    void setFlag(String name, Boolean value);

    void clearTables();

    /**
     * Redeclares hasAddress from OrderCustomerActions, so one implementation satisfies both
     * interfaces.
     */
    @Override
    boolean hasAddress();

    void addTender(Tender tender);

    void clearSelection();

    boolean isTableOrder();

    List<DiscountCalculator> getOrderLines();

    void recalculate();

    /**
     * The result type is Single<Object>, so callers must cast whatever it emits.
     */
    Single<Object> loadReceipts(List<String> statuses, boolean flag);

    void setDeliveryTime(DateTime value);

    void openReceipt();

    void reprintReceipt();

    List<Order.OrderFromSameTable> getTableOrders();

    void refreshTables();

    /**
     * Takes the same four arguments as applyTip: an amount, an Action0 to run next and two flags.
     */
    void payAmount(BigDecimal amount, rx.functions.Action0 next, boolean fromInput, boolean payAfter);

    boolean isTableAssigned();

    void applyAmount(BigDecimal amount, boolean partial, boolean closeAfter);

    boolean isCardPayment();

    int getTableCount();

    boolean isCashPayment();

    DateTime getDeliveryTime();

    void setSplitPayment(boolean flag);

    boolean isSplitPayment();

    void resetSplit();

    DeliveryZone2Store getDeliveryZoneStore();

    boolean isVoucherPayment();

    boolean isAccountPayment();

    /**
     * Takes an OrderFromSameTable, the same nested type that getTableOrders lists.
     */
    void mergeTableOrder(Order.OrderFromSameTable orderFromTable);

    void cancelPayment();

    void showCustomerDialog();

    void showTenderDialog();

    void showDiscountDialog();

    void showSplitDialog();

    void showTipDialog();

    RestaurantOrderReceipt getReceipt();

    List<RestaurantOrderReceipt> getReceipts();

    int getReceiptCount();

    BigDecimal getReceiptTotal();

    /**
     * Each emission pairs an Order with a RestaurantOrderReceipt using the AndroidX Pair type.
     */
    rx.Observable<androidx.core.util.Pair<Order, RestaurantOrderReceipt>> getReceiptObservable();

    boolean isReceiptPrinted();

    boolean isReceiptEmailed();

    boolean isReceiptSaved();

    /**
     * Pairs with getPaidByStatus, but takes an extra boolean alongside the new status.
     */
    void setPaidByStatus(PaidByStatus paidByStatus, boolean flag);

    void clearTips();

    void invalidateOrder();

    void roundTotal();

    boolean isRoundingEnabled();

    boolean isDiscounted();

    boolean isComped();

    Store getStore();

    void clearDiscounts();

    void clearGratuity();

    boolean isGratuityApplied();

    boolean isSurchargeApplied();

    boolean isPartialPayment();

    boolean isOverpaid();

    boolean isUnderpaid();

    boolean isStoreUpdated();

    /**
     * Like loadReceipts, it yields Single<Object>, so the caller casts the emitted value.
     */
    Single<Object> loadTenderByName(String name);

    void setTenderCount(TenderType type, int value);

    List<DialogData> getDisplayItems(boolean flag);

    void setPrintable(boolean flag);

    String getNote();

    void setNote(String note);

    void setSent(boolean flag);

    /**
     * Sets the tip to amount, then runs next (may be null). fromInput tells a typed tip from a
     * preset one; payAfter pays the order once the tip is applied.
     */
    void applyTip(BigDecimal amount, rx.functions.Action0 next, boolean fromInput, boolean payAfter);

    boolean canConfirm();

    boolean canManageDelivery();

    void closeAndStartNewOrder();

    void confirmOrder();

    int getCourseCount();

    String getOrderStatusText();

    /** The pay buttons' options, one per payment kind the order can take. */
    List<DialogData> getPayOptions(boolean includeCustom);

    boolean hasNotes();

    boolean hasRefundPermission();

    boolean hasRemainingBalance();

    boolean isPaidOrRefunded();

    boolean isPartialRefund();

    boolean isPayEnabled();

    boolean isPrinted();

    boolean isClosed();

    boolean isWaitingForOrder();

    void payDelivery();

    void refreshStore();

    void reloadDelivery();

    void reloadOrder();

    boolean requiresRefundPermission();

    /**
     * Takes the general note and the hidden note separately, plus the target order and an Action0
     * named onSaved. The result comes back as an untyped Single.
     */
    Single<?> saveOrderNotes(String generalNote, String hiddenNote, Order order, rx.functions.Action0 onSaved);

    /**
     * Takes an Action0 named onSelected instead of returning a result.
     */
    void selectTable(rx.functions.Action0 onSelected);

    void sendReceipt();

    void showActiveOrders();

    void splitBySeat();
}
