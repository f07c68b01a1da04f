package com.ixtavex.ypos.terminal.order.checkout;

import android.content.Intent;

import androidx.core.util.Pair;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.core.OrderManager;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone2Store;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.hardware.HardwarePayments;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TenderSettings;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;
import com.ixtavex.ypos.terminal.order.view.OrderDeliveryView;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import rx.Observable;
import rx.Single;
import rx.Subscription;
import rx.functions.Action0;
import rx.subjects.BehaviorSubject;

/**
 * Checkout of one order: loads the order and its receipt, keeps the screen's payment choices in
 * {@link OrderPresenterState} (tips, tenders, split tender, custom tender, loyalty points, refund
 * tender) and pays, refunds and closes through the session's OrderManager and order service.
 */
public class OrderCheckoutPresenter implements OrderScreenController {

    /** Key of the surcharge row in the tax-exempt choice, beside the receipt's item ids. */
    public static final String instanceId = UUID.randomUUID().toString();

    private static final Set<OrderCheckoutPresenter> LIVE = new CopyOnWriteArraySet<>();

    protected final OrderDeliveryView view;
    public final OrderPresenterState state = new OrderPresenterState();
    private final boolean forceClosed;
    private final boolean allowDeliveryPayment;
    private final boolean allowDeliveryPaymentWithoutCustomer;
    private final BehaviorSubject<Pair<Order, RestaurantOrderReceipt>> receiptSubject = BehaviorSubject.create();
    private Order order;
    private List<RestaurantOrderReceipt> receipts = new ArrayList<>();
    private boolean loading;
    private boolean split;
    private boolean held;
    private boolean tableObserved;
    private boolean sent;
    private boolean printed;
    private boolean emailed;
    private boolean printable = true;
    private String server;
    private Action0 onFinished;
    private Action0 lastAction;

    /**
     * forceClosed shows a closed order's receipt only; allowDeliveryPayment lets a delivery order be
     * paid here, allowDeliveryPaymentWithoutCustomer even without a customer; paidBy is the payment
     * kind chosen first (null keeps the state's default).
     */
    public OrderCheckoutPresenter(OrderDeliveryView view, Order order, boolean forceClosed, boolean allowDeliveryPayment,
                                  boolean allowDeliveryPaymentWithoutCustomer, PaidByStatus paidBy) {
        this.view = view;
        this.order = order;
        this.forceClosed = forceClosed;
        this.allowDeliveryPayment = allowDeliveryPayment;
        this.allowDeliveryPaymentWithoutCustomer = allowDeliveryPaymentWithoutCustomer;
        if (paidBy != null) {
            state.transientPaidBy = paidBy;
        }
    }

    /** Drops what every live checkout cached from the menu (custom tenders), after the caches were cleared. */
    public static void clearPresenters() {
        for (OrderCheckoutPresenter presenter : LIVE) {
            presenter.state.cachedCustomPayments = null;
            presenter.state.menuLoaded = false;
        }
    }

    protected PosSession session() {
        return PosAccount.getSession();
    }

    private OrderManager orderManager() {
        return session().getTerminalModule();
    }

    private OrderService orders() {
        return session().getPaymentModule();
    }

    // ---- lifecycle ----

    /** The checkout created last and still open, whose receipt the customer screen shows. */
    public static OrderCheckoutPresenter getActive() {
        OrderCheckoutPresenter last = null;
        for (OrderCheckoutPresenter presenter : LIVE) {
            last = presenter;
        }
        return last;
    }

    @Override public void onCreate() {
        LIVE.remove(this);
        LIVE.add(this);
        reloadOrder();
    }

    @Override public void onResume() { }

    @Override public void onPause() { }

    @Override public void onStart() { }

    @Override public void onStop() { }

    @Override public void onDestroy() { LIVE.remove(this); }

    @Override public void onRefresh() { reloadOrder(); }

    @Override public boolean isLoading() { return loading; }

    @Override public boolean isWaitingForOrder() { return order == null || loading; }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            reloadOrder();
        }
    }

    /** Loads the order with its details and receipts, then shows them. */
    @Override public void reloadOrder() {
        if (order == null || order.orderId == null) {
            return;
        }
        loading = true;
        view.showProgress();
        onLoading(true);
        lastAction = this::reloadOrder;
        Subscription sub = session().getOrderModule().loadOrderWithDetails(order)
                .flatMap(loaded -> orders().getReceipts(loaded.orderId, null).map(list -> Pair.create(loaded, list)))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(pair -> {
                    loading = false;
                    receipts = pair.second == null ? new ArrayList<RestaurantOrderReceipt>() : pair.second;
                    setOrder(pair.first);
                    view.hideProgress();
                    onLoading(false);
                }, error -> {
                    loading = false;
                    view.hideProgress();
                    onLoading(false);
                    view.showThrowable(error);
                });
        view.addSub(sub);
    }

    /** Called when the order starts and ends loading; the checkout screen tells its panes. */
    protected void onLoading(boolean started) { }

    public void retryLastAction() {
        if (lastAction != null) {
            lastAction.call();
        }
    }

    public void setOrder(Order order) {
        this.order = order;
        state.receipt = receipts.isEmpty() ? null : receipts.get(receipts.size() - 1);
        onOrderChanged();
    }

    public void updateOrder(Order order) {
        this.order = order;
        reloadOrder();
    }

    @Override public void replaceOrder(Order order) { updateOrder(order); }

    @Override public void attachOrder(Order order) { updateOrder(order); }

    /** Posts the events of this checkout (args[0] is this presenter). */
    protected void post(int... ids) {
        for (int id : ids) {
            NotificationCenter.getInstance().postNotificationName(id, this);
        }
    }

    /** Tells the screen the order or its receipt changed. */
    protected void onOrderChanged() {
        // the received amount follows the balance due, as the amounts pane shows it
        if (!AppSettings.isAllowPartialPayment()) state.receivedAmount = getBalanceDue();
        receiptSubject.onNext(Pair.create(order, state.receipt));
        post(NotificationCenter.ORDER_UPDATED, NotificationCenter.ORDER_TOTALS_CHANGED, NotificationCenter.totalAmountChanged, NotificationCenter.totalChanged, NotificationCenter.paymentBalanceChanged,
                NotificationCenter.paymentsChanged, NotificationCenter.paidByStatusChanged);
        view.showPaidStatus(getPaidBy());
    }

    @Override public Order getOrder() { return order; }

    @Override public Observable<Pair<Order, RestaurantOrderReceipt>> getReceiptObservable() { return receiptSubject.asObservable(); }

    @Override public RestaurantOrderReceipt getReceipt() { return state.receipt; }

    public RestaurantOrderReceipt getPrintReceipt() { return state.printReceiptTender != null ? state.printReceiptTender : state.receipt; }

    @Override public List<RestaurantOrderReceipt> getReceipts() { return receipts; }

    @Override public int getReceiptCount() { return receipts.size(); }

    @Override public Single<Object> loadReceipts(List<String> statuses, boolean flag) {
        return orders().getReceipts(order.orderId, null).map(list -> {
            receipts = list;
            setOrder(order);
            return (Object) list;
        });
    }

    @Override public void openReceipt() { view.showReceipts(receipts); }

    @Override public void clearReceipts() {
        receipts = new ArrayList<>();
        state.receipt = null;
    }

    // ---- amounts ----

    private static BigDecimal nz(BigDecimal value) { return value == null ? BigDecimal.ZERO : value; }

    @Override public BigDecimal getTotalAmount() {
        return state.receipt != null ? nz(state.receipt.totalAmount) : order == null ? BigDecimal.ZERO : nz(order.amount);
    }

    @Override public BigDecimal getSubtotal() { return state.receipt == null ? getTotalAmount() : nz(state.receipt.subTotal); }

    /** The phone checkout's surcharge entry shows this: the receipt's surcharge. */
    @Override public BigDecimal getNetTotal() { return state.receipt == null ? BigDecimal.ZERO : state.receipt.getSurcharge(); }

    /** The checkout's service fee rows show this. */
    @Override public BigDecimal getGrossTotal() { return nz(state.serviceFeeAmount); }

    /** The order's total to pay, tips included: the screens show it as the total. */
    @Override public BigDecimal getAmountPaid() { return getTotalAmount().add(getTipAmount()); }

    @Override public BigDecimal getPaidAmount() { return state.receipt == null ? BigDecimal.ZERO : nz(state.receipt.totalPaid); }

    @Override public BigDecimal getAmountTendered() { return nz(state.receivedAmount); }

    @Override public BigDecimal getAmountRemaining() { return getAmountPaid().subtract(getPaidAmount()).max(BigDecimal.ZERO); }

    @Override public BigDecimal getBalanceDue() { return getAmountRemaining(); }

    /** The received amount dialog's total (a tap copies it into the received field): the order's total to pay. */
    @Override public BigDecimal getAmountChange() { return getAmountPaid(); }

    /** The checkout's change rows show this: a paid order's from its saved receipt. */
    @Override public BigDecimal getChangeDue() { return isPaid() && state.receipt != null ? nz(state.receipt.change) : getAmountTendered().subtract(getAmountRemaining()).max(BigDecimal.ZERO); }

    @Override public BigDecimal getTipAmount() { return nz(state.tipsAmount); }

    /** The order's tip goes once, on a split's first part. */
    private BigDecimal nextPartTip() { return state.multipleTenders.isEmpty() ? getTipAmount() : BigDecimal.ZERO; }

    /** The checkout's subtotal rows show this. */
    @Override public BigDecimal getTipTotal() { return getSubtotal(); }

    /** The checkout's discount and markup rows show this: the markups less the discounts. */
    @Override public BigDecimal getTipBase() {
        BigDecimal sum = getDiscountAmount().negate();
        for (RestaurantOrderReceipt.ReceiptDiscount markup : state.receipt == null || state.receipt.markups == null
                ? Collections.<RestaurantOrderReceipt.ReceiptDiscount>emptyList() : state.receipt.markups) {
            sum = sum.add(nz(markup.totalAmount));
        }
        return sum;
    }

    @Override public BigDecimal getDiscountAmount() {
        BigDecimal sum = BigDecimal.ZERO;
        if (state.receipt != null && state.receipt.discounts != null) {
            for (RestaurantOrderReceipt.ReceiptDiscount discount : state.receipt.discounts) {
                sum = sum.add(nz(discount.totalAmount));
            }
        }
        return sum;
    }

    /** The phone checkout's headline total shows this: the total to pay. */
    @Override public BigDecimal getAmountDiscount() { return getAmountPaid(); }

    @Override public BigDecimal getTaxAmount() {
        BigDecimal sum = BigDecimal.ZERO;
        if (state.receipt != null && state.receipt.taxes != null) {
            for (com.ixtavex.ypos.terminal.core.models.ReceiptTax tax : state.receipt.taxes) {
                sum = sum.add(nz(tax.totalAmount));
            }
        }
        return sum;
    }

    /** The checkout's change rows show this: a paid order's from its saved receipt. */
    @Override public BigDecimal getServiceChargeAmount() { return getChangeDue(); }

    /** The checkout's tips fields show this: a paid order's from its saved receipt. */
    @Override public BigDecimal getGratuityAmount() { return isPaid() && state.receipt != null ? nz(state.receipt.tips) : getTipAmount(); }

    @Override public BigDecimal getRefundAmount() {
        BigDecimal sum = BigDecimal.ZERO;
        for (RestaurantOrderReceipt.ReceiptTender tender : getReceiptTenders()) {
            if (tender.isRefund) {
                sum = sum.add(nz(tender.tenderAmount));
            }
        }
        return sum;
    }

    @Override public BigDecimal getRoundingAdjustment() { return state.receipt == null ? BigDecimal.ZERO : nz(state.receipt.getRoundedDelta()); }

    @Override public BigDecimal getReceiptTotal() { return getTotalAmount(); }

    public List<RestaurantOrderReceipt.ReceiptTender> getReceiptTenders() {
        return state.receipt == null || state.receipt.tenders == null ? Collections.<RestaurantOrderReceipt.ReceiptTender>emptyList() : state.receipt.tenders;
    }

    /** The receipt's discounts (negative) and markups (positive) by name: the checkout's discounts and markups rows show them. */
    @Override public Map<String, BigDecimal> getTenderTotals() {
        return state.receipt == null ? new LinkedHashMap<>() : state.receipt.getDiscountsAndMarkupsForDisplay(view);
    }

    @Override public BigDecimal getTenderTotal(TenderType type) {
        BigDecimal sum = BigDecimal.ZERO;
        for (RestaurantOrderReceipt.ReceiptTender tender : getReceiptTenders()) {
            if (tender.type == type && !tender.isRefund) {
                sum = sum.add(nz(tender.tenderAmount));
            }
        }
        // and the split's parts of that tender, not paid yet
        for (RequestTransaction.TenderParams tender : state.multipleTenders) {
            if (tender.tenderType == type.toWcfEnum()) {
                sum = sum.add(nz(tender.amount));
            }
        }
        return sum;
    }

    /** The Multiple pane's amount of a tender: the sum of its parts and what it paid; a card's, its part in that slot (the second card's is slot 1), else what the card paid. */
    @Override public BigDecimal getTenderAmount(TenderType type, int value) {
        if (type != TenderType.CC) return getTenderTotal(type);
        int slot = 0;
        for (RequestTransaction.TenderParams tender : state.multipleTenders) {
            if (tender.tenderType == type.toWcfEnum() && slot++ == value) {
                return nz(tender.amount);
            }
        }
        return slot == 0 && value == 0 ? getTenderTotal(type) : BigDecimal.ZERO;
    }

    /** What the split's parts leave to pay. */
    private BigDecimal getSplitRemaining() {
        BigDecimal rest = getAmountRemaining();
        for (RequestTransaction.TenderParams tender : state.multipleTenders) {
            rest = rest.subtract(nz(tender.amount));
        }
        return rest.max(BigDecimal.ZERO);
    }

    /** The Multiple pane's add row: the rest of the order as one more part, of that tender (a gift card's number asked first). */
    @Override public void setTenderAmount(TenderType type, int value) {
        chooseTender(type, tender -> {
            tender.amount = getSplitRemaining();
            tender.tipAmount = nextPartTip();
            if (tender.amount.signum() > 0) {
                state.multipleTenders.add(tender);
            }
            onOrderChanged();
        });
    }

    /** The Multiple pane's amount field: the part of that tender is typed on the amounts pane, whose Add adds it (addPayment). */
    @Override public void setTenderCount(TenderType type, int value) {
        chooseTender(type, tender -> {
            state.currentMultipleTender = tender;
            onTenderTypeSelected(type);
        });
    }

    /** Called when the amounts pane is to take the amount of a part of that tender; the checkout screen opens it. */
    protected void onTenderTypeSelected(TenderType type) { }

    /** The tender of a part: a gift card's number is asked first; a custom tender is chosen on the custom pane, as Custom does, and pays the rest with the parts (checkout). */
    private void chooseTender(TenderType type, rx.functions.Action1<RequestTransaction.TenderParams> then) {
        RequestTransaction.TenderParams tender = new RequestTransaction.TenderParams();
        tender.tenderType = type.toWcfEnum();
        tender.tenderName = type.name();
        if (type == TenderType.CUSTOM) {
            setPaidByStatus(PaidByStatus.CUSTOM, false);
        } else if (type == TenderType.EG) {
            view.addSub(view.requestInput().subscribe(number -> {
                tender.ccnum = number;
                then.call(tender);
            }, view::showThrowable));
        } else {
            then.call(tender);
        }
    }

    // ---- order kinds and states ----

    @Override public PaidByStatus getPaidByStatus() { return getPaidBy(); }

    public PaidByStatus getPaidBy() {
        if (state.receipt != null && state.receipt.paymentType != null && isPaid()) {
            return state.receipt.paymentType;
        }
        return state.transientPaidBy;
    }

    @Override public void setPaidByStatus(PaidByStatus paidByStatus, boolean flag) {
        state.transientPaidBy = paidByStatus;
        if (flag) {
            state.multipleTenders.clear();
        }
        onOrderChanged();
    }

    @Override public PaymentStatus getPaymentStatus() { return order == null ? null : order.paymentStatus; }

    @Override public boolean isPaid() { return order != null && order.isPaidOrRefunded(); }

    @Override public boolean isPaidOrRefunded() { return isPaid(); }

    public boolean isRefunded() { return order != null && order.isRefunded(); }

    @Override public boolean isPartialRefund() { return order != null && order.isFullPaidPartRefunded(); }

    @Override public boolean isClosed() { return forceClosed || (order != null && order.isClosed()); }

    /** A closed order shows its receipt only; a paid order still open (closing forbidden) shows its paid actions. */
    public boolean isReceiptOnly() { return isClosed(); }

    @Override public boolean isEditable() { return order != null && order.canEditOrder() && !isReceiptOnly(); }

    @Override public boolean isEditable2() { return isEditable(); }

    @Override public boolean isReadOnly() { return !isEditable(); }

    @Override public boolean isLocked() { return loading; }

    @Override public void unlockOrder() {
        if (order != null) {
            view.addSub(orders().unlockOrder(order.orderId).subscribe(r -> reloadOrder(), view::showThrowable));
        }
    }

    @Override public boolean isCancelable() { return order != null && order.canVoid(); }

    @Override public boolean isDelivery() { return order != null && order.type == OrderType.DELIVERY; }

    @Override public boolean isTakeaway() { return order != null && order.type == OrderType.TAKE_OUT; }

    @Override public boolean isDineIn() { return order != null && order.type == OrderType.DINE_IN; }

    @Override public boolean isPickup() { return isTakeaway(); }

    @Override public boolean isTableOrder() { return isDineIn() && order.table != null; }

    @Override public boolean isTableAssigned() { return order != null && order.table != null; }

    @Override public boolean hasTableOrders() { return !getTableOrders().isEmpty(); }

    @Override public List<Order.OrderFromSameTable> getTableOrders() {
        return order == null || order.ordersFromSameTable == null ? Collections.<Order.OrderFromSameTable>emptyList() : order.ordersFromSameTable;
    }

    @Override public int getTableCount() { return getTableOrders().size(); }

    @Override public void refreshTables() { reloadOrder(); }

    @Override public void clearTables() { state.onlineOrdersFromSameTable = null; }

    @Override public void mergeTableOrder(Order.OrderFromSameTable orderFromTable) {
        view.addSub(orders().linkOrder(orderFromTable.orderId, order.orderId).subscribe(r -> reloadOrder(), view::showThrowable));
    }

    @Override public void selectTable(Action0 onSelected) {
        state.handleDidSelectTableIdOrOrderId = args -> {
            state.handleDidSelectTableIdOrOrderId = null;
            if (args[0] == null) {
                return;
            }
            view.addSub(session().getKitchenModule().floorTables().toObservable().flatMapIterable(tables -> tables)
                    .first(table -> args[0].equals(table.tableId)).toSingle()
                    .flatMap(table -> orders().assignTable(order, table))
                    .subscribe(r -> {
                        reloadOrder();
                        if (onSelected != null) {
                            onSelected.call();
                        }
                    }, view::showThrowable));
        };
        if (!tableObserved) {
            tableObserved = true;
            view.observe(this::onFloorTableSelected, NotificationCenter.floorTableSelected);
        }
        view.showChoices();
    }

    /** The table picker's answer (args: the table id, the order id) goes to the table selection asked for. */
    private void onFloorTableSelected(int id, Object... args) {
        if (state.handleDidSelectTableIdOrOrderId != null) {
            state.handleDidSelectTableIdOrOrderId.call(args);
        }
    }

    @Override public boolean isHeld() { return held; }

    @Override public void setHeld(boolean flag) { held = flag; }

    @Override public boolean isSplitBill() { return order != null && order.isPartialPaymentOrder(); }

    @Override public boolean isPartialPayment() { return isSplitBill(); }

    @Override public boolean isFullyTendered() { return getAmountRemaining().signum() == 0; }

    @Override public boolean isOverTendered() { return getAmountTendered().compareTo(getAmountRemaining()) > 0; }

    @Override public boolean isOverpaid() { return getPaidAmount().compareTo(getAmountPaid()) > 0; }

    @Override public boolean isUnderpaid() { return getPaidAmount().compareTo(getAmountPaid()) < 0; }

    @Override public boolean hasRemainingBalance() { return getAmountRemaining().signum() > 0; }

    @Override public boolean isStoreOpen() { return getStore() != null; }

    @Override public boolean isStoreDelivery() { return getStore() != null && Boolean.TRUE.equals(getStore().isDeliveryEnabled); }

    @Override public boolean isStoreUpdated() { return state.transientStoreAddress != null; }

    @Override public Store getStore() {
        if (state.transientStoreAddress != null) {
            return state.transientStoreAddress;
        }
        if (order == null || order.storeId == null) {
            return null;
        }
        Store store = new Store();
        store.id = order.storeId;
        store.name = order.storeName;
        return store;
    }

    @Override public void refreshStore() { onOrderChanged(); }

    public Single<Object> loadRestaurant(String restaurantId) {
        return session().getCacheModule().getMenuTree(restaurantId).map(tree -> {
            state.transientStoreAddress = tree.store;
            state.menuLoaded = true;
            return (Object) tree;
        });
    }

    @Override public int getItemCount() { return order == null ? 0 : order.getTotalCount(); }

    /** The checkout's points spent rows (the receipt's totals, the customer's points applied) show this. */
    @Override public int getSeatCount() { return state.receipt == null ? 0 : state.receipt.customerPointsSpent; }

    /** The checkout's points earned row shows this. */
    @Override public int getCourseCount() { return state.receipt == null ? 0 : state.receipt.customerPointsEarned; }

    @Override public int getGuestCount() { return order == null ? 0 : order.partySize; }

    @Override public void setGuestCount(int value) {
        if (order != null) {
            order.partySize = value;
            post(NotificationCenter.PARTY_SIZE_CHANGED);
            save();
        }
    }

    /** The checkout's Address row shows this: the delivery address, null while none is chosen. */
    @Override public String getOrderStatusText() {
        return hasAddress() ? getAddress().getFullOrFancy() : null;
    }

    @Override public boolean hasNotes() { return order != null && (!isEmpty(order.notes) || !isEmpty(order.hiddenNote)); }

    private static boolean isEmpty(String text) { return text == null || text.isEmpty(); }

    @Override public String getNote() { return order == null ? null : order.notes; }

    @Override public void setNote(String note) {
        if (order != null) {
            order.notes = note;
            save();
        }
    }

    @Override public Single<?> saveOrderNotes(String generalNote, String hiddenNote, Order order, Action0 onSaved) {
        order.notes = generalNote;
        order.hiddenNote = hiddenNote;
        return orders().saveOrder(order).doOnSuccess(saved -> {
            setOrder(saved);
            if (onSaved != null) {
                onSaved.call();
            }
        });
    }

    private void save() {
        view.addSub(orders().saveOrder(order).subscribe(this::setOrder, view::showThrowable));
    }

    @Override public void setFlag(String name, Boolean value) {
        view.addSub(orders().setOrderFlag(order.orderId, name, Boolean.TRUE.equals(value)).subscribe(r -> reloadOrder(), view::showThrowable));
    }

    public boolean hasPromoCode() { return state.receipt != null && state.receipt.promoCodes != null && !state.receipt.promoCodes.isEmpty(); }

    @Override public boolean isSent() { return sent; }

    @Override public void setSent(boolean flag) { sent = flag; }

    @Override public void setServer(String server) { this.server = server; }

    /** The caller's phone, while its customer is looked up, as the reference of this checkout's card payment. */
    public void setReference(String reference) {
        if (HardwarePayments.isSet()) {
            HardwareRegister.getFiscalPaymentProcessor().setReference(reference);
        }
    }

    @Override public boolean isPrinted() { return printed; }

    @Override public boolean isReceiptPrinted() { return printed; }

    @Override public boolean isReceiptEmailed() { return emailed; }

    @Override public boolean isReceiptSaved() { return !receipts.isEmpty(); }

    @Override public void setPrintable(boolean flag) { printable = flag; }

    // ---- tax, discounts, rounding ----

    /** The receipt's paid status row and the paid actions ask this: whether the order was refunded (they show Refund, not Paid). */
    @Override public boolean isTaxExempt() { return isRefunded(); }

    @Override public void setTaxExempt(boolean flag) {
        state.isSurchargeTaxExempt = flag;
        recalculate();
    }

    public boolean isSurchargeSkipped() { return state.ignoreSurcharge || state.isSurchargeTaxExempt; }

    @Override public boolean isSurchargeApplied() { return !isSurchargeSkipped() && state.surchargeAmount != null && state.surchargeAmount.signum() != 0; }

    public boolean hasMultipleTenders() { return getPaidBy() == PaidByStatus.MULTIPLE && !state.multipleTenders.isEmpty(); }

    @Override public boolean isDiscounted() { return getDiscountAmount().signum() != 0; }

    @Override public boolean isComped() { return getTotalAmount().signum() == 0 && getItemCount() > 0; }

    @Override public boolean isGratuityApplied() { return getGratuityAmount().signum() != 0; }

    @Override public void clearGratuity() { state.serviceFeeAmount = null; recalculate(); }

    @Override public void clearDiscounts() { view.showMessage(R.string.no_available_actions); }

    @Override public boolean isRoundingEnabled() { return !state.ignoreRounding; }

    @Override public void roundTotal() {
        state.ignoreRounding = !state.ignoreRounding;
        post(NotificationCenter.ROUNDING_CHANGED);
        recalculate();
    }

    @Override public void recalculate() {
        if (state.receipt != null) {
            state.receipt.calcChangeAndTotalAmount(isRoundingEnabled(), state.roundedDelta);
        }
        onOrderChanged();
    }

    /** The paid actions' Close row (the adapter's onCloseClick) closes a paid order through this; the taxes row, shown on unpaid ones, recalculates. */
    @Override public void refreshTotals() { if (isPaid()) closeOrder(); else recalculate(); }

    @Override public void invalidateOrder() { reloadOrder(); }

    @Override public List<DiscountCalculator> getOrderLines() { return state.tipsVariants; }

    @Override public Single<Object> addDiscount(AddDiscountRequest params) {
        return orders().addDiscount(params).doOnSuccess(r -> reloadOrder());
    }

    @Override public Single<List<Discount>> loadDiscounts(Order order, String filter) { return orders().tagOrder(order, filter); }

    @Override public void reload() { reloadOrder(); }

    // ---- tips ----

    @Override public void applyTip(BigDecimal amount, Action0 next, boolean fromInput, boolean payAfter) {
        state.tipsAmount = amount.setScale(2, RoundingMode.HALF_UP);
        state.tipsSetBeforePay = fromInput;
        state.blockingTipsAmountSelected = true;
        post(NotificationCenter.tipsAmountChanged, NotificationCenter.gratuityChanged);
        onOrderChanged();
        if (next != null) {
            next.call();
        }
        if (payAfter) {
            checkout();
        }
    }

    @Override public void clearTips() { applyTip(BigDecimal.ZERO, null, false, false); }

    @Override public void showTipDialog() { view.showAmountInput(amount -> applyTip(amount, null, true, false)); }

    // ---- tenders ----

    /** The store's custom tenders, from the menu cache, kept until the caches are cleared. */
    @Override public Single<List<Tender>> loadTenders() {
        if (state.cachedCustomPayments != null) {
            return Single.just(state.cachedCustomPayments);
        }
        Store store = getStore();
        // the menu comes on an io thread; the tender lists and choices show on the screen
        return session().getCacheModule().getMenuTree(store == null ? null : store.id).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).map(tree -> {
            List<Tender> tenders = new ArrayList<>();
            if (tree.menuCache != null && tree.menuCache.tenders != null) {
                for (TenderSettings settings : tree.menuCache.tenders) {
                    if (settings.tenderType == TenderType.CUSTOM) {
                        tenders.add(new Tender(settings.tenderId, settings.name, settings.description));
                    }
                }
            }
            state.cachedCustomPayments = tenders;
            state.lastCustomShowTs = System.currentTimeMillis();
            return tenders;
        });
    }

    @Override public Single<Object> loadTenderByName(String name) {
        return loadTenders().map(tenders -> {
            for (Tender tender : tenders) {
                if (tender.name != null && tender.name.equalsIgnoreCase(name)) {
                    addTender(tender);
                    return (Object) tender;
                }
            }
            throw new IllegalArgumentException(name);
        });
    }

    @Override public void addTender(Tender tender) {
        if (tender == Tender.GIFT_CARD_HOLDER) {
            // the tender list's gift card: the view asks for the card's number, and the card pays
            view.addSub(view.requestInput().subscribe(number -> {
                state.giftCardNumber = number;
                setPaidByStatus(PaidByStatus.GIFT_CARD, false);
            }, view::showThrowable));
            return;
        }
        state.customTender = tender;
        state.currentTenderId = tender.tenderId;
        setPaidByStatus(PaidByStatus.CUSTOM, false);
    }

    @Override public Tender getLastTender() { return state.customTender; }

    @Override public boolean hasTender(String tenderId) {
        for (RestaurantOrderReceipt.ReceiptTender tender : getReceiptTenders()) {
            if (tenderId.equals(tender.tenderId)) {
                return true;
            }
        }
        return false;
    }

    @Override public void removeTender(String tenderId) {
        for (RequestTransaction.TenderParams tender : new ArrayList<>(state.multipleTenders)) {
            if (tenderId.equals(tender.tenderId)) {
                state.multipleTenders.remove(tender);
            }
        }
        onOrderChanged();
    }

    /** Chooses the tender the next refund goes to (null refunds the whole order), then refunds. */
    @Override public void setTender(String reason, RestaurantOrderReceipt.ReceiptTender receiptTender) {
        refund(reason, receiptTender);
    }

    @Override public boolean isCashPayment() { return getPaidBy() == PaidByStatus.CASH; }

    @Override public boolean isCardPayment() { return getPaidBy() == PaidByStatus.CREDIT_CARD; }

    @Override public boolean isVoucherPayment() { return getPaidBy() == PaidByStatus.GIFT_CARD; }

    @Override public boolean isAccountPayment() { return getPaidBy() == PaidByStatus.LATER; }

    @Override public void setSplitPayment(boolean flag) {
        split = flag;
        setPaidByStatus(flag ? PaidByStatus.MULTIPLE : state.transientPaidBy == PaidByStatus.MULTIPLE ? PaidByStatus.NOT_SELECTED : state.transientPaidBy, true);
    }

    @Override public boolean isSplitPayment() { return split; }

    @Override public void resetSplit() { setSplitPayment(false); }

    /** The multiple pane's Pay button asks this: whether the order can be paid now (it toggled the split, and so looped). */
    @Override public boolean toggleSelection(boolean flag) {
        return canCheckout(flag);
    }

    @Override public void clearPayments() {
        state.multipleTenders.clear();
        state.receivedAmount = BigDecimal.ZERO;
        state.customTender = null;
        post(NotificationCenter.paymentsReset);
        onOrderChanged();
    }

    /** The payment kinds the pay buttons offer. */
    @Override public List<DialogData> getPayOptions(boolean includeCustom) {
        List<DialogData> options = new ArrayList<>();
        options.add(new DialogData(view.getString(PaidByStatus.CASH.getNameResId()), d -> payInCash()));
        options.add(new DialogData(view.getString(PaidByStatus.CREDIT_CARD.getNameResId()), d -> setPaidByStatus(PaidByStatus.CREDIT_CARD, true)));
        if (includeCustom) {
            options.add(new DialogData(view.getString(PaidByStatus.CUSTOM.getNameResId()), d -> showTenderDialog()));
        }
        return options;
    }

    @Override public List<DialogData> getDisplayItems(boolean flag) { return getPayOptions(flag); }

    /** The Cash pay button (the phone's): cash chosen. */
    protected void payInCash() { setPaidByStatus(PaidByStatus.CASH, true); }

    /** The view offers the store's custom tenders; the chosen one pays the order. */
    @Override public void showTenderDialog() {
        view.addSub(view.requestTender().subscribe(tender -> { addTender(tender); checkout(); }, view::showThrowable));
    }

    // ---- paying ----

    @Override public boolean canPay() { return order != null && !isReceiptOnly() && hasRemainingBalance() && !loading; }

    public boolean canPay(boolean includeDelivery) {
        return canPay() && (includeDelivery || !isDelivery() || allowDeliveryPayment);
    }

    public boolean canCheckout(boolean includeDelivery) {
        return canPay(includeDelivery) && getPaidBy() != PaidByStatus.NOT_SELECTED
                && (!isDelivery() || allowDeliveryPaymentWithoutCustomer || order.customer != null);
    }

    public boolean isCheckoutEnabled() { return canCheckout(false); }

    @Override public boolean isPayEnabled() { return canPay(allowDeliveryPayment); }

    public boolean needsConfirmation() { return order != null && order.status == OrderStatus.NEW; }

    @Override public boolean canConfirm() { return needsConfirmation() && order.canStartOrder(); }

    @Override public void confirmOrder() {
        view.addSub(orders().changeOrderStatus(order.orderId, order, OrderStatus.CONFIRMED).subscribe(r -> reloadOrder(), view::showThrowable));
    }

    /** Pays the remaining amount with the chosen payment kind. */
    public void checkout() {
        if (!canPay(true)) {
            return;
        }
        lastAction = this::checkout;
        if (isCardPayment() && HardwarePayments.isSet()) {
            // The card goes through the payment processor the view starts; its result reloads the order.
            // Without one, the card tender goes through the pin pad chosen in hardware settings (payOrder).
            view.showOrderReceipt(order, getReceipt());
            return;
        }
        if (getPaidBy() != PaidByStatus.MULTIPLE && !state.multipleTenders.isEmpty()) {
            // a tender picked after a split's parts pays the rest with them
            RequestTransaction.TenderParams rest = new RequestTransaction.TenderParams();
            rest.tenderType = TenderType.from(getPaidBy()).toWcfEnum();
            rest.tenderName = state.customTender != null && getPaidBy() == PaidByStatus.CUSTOM ? state.customTender.name : getPaidBy().name();
            rest.tenderId = state.customTender != null && getPaidBy() == PaidByStatus.CUSTOM ? state.customTender.tenderId : null;
            rest.ccnum = getPaidBy() == PaidByStatus.GIFT_CARD ? state.giftCardNumber : null;
            rest.amount = getSplitRemaining();
            state.multipleTenders.add(rest);
            state.transientPaidBy = PaidByStatus.MULTIPLE;
        }
        state.changeAmount = getChangeDue(); // the payment's receipt prints it
        loading = true;
        view.setBusy(true);
        // a split payment's tenders go together, tried and saved as any payment
        Single<?> payment = orderManager().payOrder(order, state, getPaidBy(), false);
        view.addSub(payment.subscribe(r -> afterPayment(), this::onPaymentError));
    }

    /** The amounts pane's tips field and its reset call this: the tip under another name. */
    @Override public void payAmount(BigDecimal amount, Action0 next, boolean fromInput, boolean payAfter) { applyTip(amount, next, fromInput, payAfter); }

    /** The received amount typed or tapped in; the change follows, Pay or Confirm pays. */
    @Override public void applyAmount(BigDecimal amount, boolean partial, boolean closeAfter) {
        state.receivedAmount = amount;
        state.fullPayment = !partial;
        // a full payment other than cash charges the tender's rounded amount: no tender rounding here
        state.roundedTenderAmount = amount;
        post(NotificationCenter.receivedAmountChanged);
    }

    /** Adds the received amount as one more tender of a split payment: the tender chosen on the Multiple pane, else the one picked. */
    public void addPayment() {
        RequestTransaction.TenderParams tender = state.currentMultipleTender != null ? state.currentMultipleTender : new RequestTransaction.TenderParams();
        if (state.currentMultipleTender == null) {
            tender.tenderName = state.customTender == null ? getPaidBy().name() : state.customTender.name;
            tender.tenderId = state.customTender == null ? null : state.customTender.tenderId;
            tender.tenderType = TenderType.from(getPaidBy()).toWcfEnum();
        }
        state.currentMultipleTender = null;
        tender.amount = getAmountTendered().min(getSplitRemaining());
        tender.tipAmount = nextPartTip();
        state.multipleTenders.add(tender);
        state.currentPartialTender = tender;
        state.receivedAmount = BigDecimal.ZERO;
        setPaidByStatus(PaidByStatus.MULTIPLE, false);
    }

    public boolean canAddPayment() { return canPay() && getAmountTendered().signum() > 0 && getAmountTendered().compareTo(getAmountRemaining()) < 0; }

    /** Spends the customer's loyalty points on the order: those typed in the points pane, else all it may use; the server takes them off. */
    public void applyPoints() {
        if (order != null && order.pointsInfo != null) {
            int points = state.usePoints > 0 ? state.usePoints : (int) order.pointsInfo.maxPointsUsableForOrder;
            state.usePoints = 0;
            view.addSub(com.ixtavex.ypos.terminal.core.inventory.ApiCallback.observe(() -> session().getOrderModule().usePoints(order, points))
                    .subscribe(r -> reloadOrder(), view::showThrowable));
        }
    }

    public boolean canApplyPoints() { return canPay() && order.customer != null && order.pointsInfo != null && order.pointsInfo.maxPointsUsableForOrder >= 1; }

    private void onPaymentError(Throwable error) {
        loading = false;
        view.setBusy(false);
        state.transientPaidByOnError = getPaidBy();
        view.showThrowable(error);
    }

    /** After a payment (whose receipt the payment printed): reload, then close the order when nothing remains to pay (unless closing orders is forbidden). */
    protected void afterPayment() {
        loading = false;
        view.setBusy(false);
        state.multipleTenders.clear();
        state.currentPartialTender = null;
        state.tipsAmount = BigDecimal.ZERO; // paid, the tip is in the receipt's total
        state.changeAmount = BigDecimal.ZERO; // printed with the payment's receipt
        view.addSub(orders().getReceipts(order.orderId, null).subscribe(list -> {
            receipts = list;
            setOrder(order);
            if (!hasRemainingBalance()) {
                if (AppSettings.isForbidToCloseOrders()) reloadOrder(); // closing forbidden: the paid order stays open, with its paid actions
                else finishOrder();
            }
        }, view::showThrowable));
    }

    @Override public void cancelPayment() {
        if (order != null) {
            orderManager().cancelPayment(order.orderId);
        }
        loading = false;
        view.setBusy(false);
    }

    @Override public void finishOrder() {
        view.addSub(orderManager().finishOrder(order).subscribe(r -> {
            if (onFinished != null) {
                onFinished.call();
            }
            view.onViewClosed();
        }, view::showThrowable));
    }

    @Override public void setOnFinished(Action0 action) { onFinished = action; }

    /**
     * Close and new order: the order is closed (its status; the order service's closeOrder saves its notes, and failed on an
     * order without notes), then the view leaves with the order's type kept for a new order (closeView); Close leaves alone (onViewClosed).
     */
    @Override public void closeAndStartNewOrder() { changeStatusToClosed(view::closeView); }

    @Override public void closeOrder() { changeStatusToClosed(view::onViewClosed); }

    private void changeStatusToClosed(Action0 then) {
        view.addSub(orders().changeOrderStatus(order.orderId, order, OrderStatus.CLOSED).subscribe(r -> then.call(), view::showThrowable));
    }

    @Override public void submitOrder() { sendOrder(); }

    /** Sends the order's items to the kitchen. */
    public void sendOrder() {
        view.addSub(orders().sendToKitchen(order.orderId).subscribe(r -> {
            sent = true;
            reloadOrder();
        }, view::showThrowable));
    }

    @Override public void cancelOrder() {
        view.addSub(orders().cancelOrder(order.orderId).subscribe(r -> view.onViewClosed(), view::showThrowable));
    }

    @Override public void voidOrder() {
        view.addSub(orders().voidOrder(order).subscribe(r -> reloadOrder(), view::showThrowable));
    }

    @Override public void reopenOrder() {
        view.addSub(orders().changeOrderStatus(order.orderId, order, OrderStatus.CHANGED).subscribe(r -> reloadOrder(), view::showThrowable));
    }

    @Override public void resetOrder() {
        clearPayments();
        clearTips();
    }

    // ---- refunds ----

    public boolean canRefund() { return order != null && order.canRefund() && hasRefundPermission(); }

    @Override public boolean isRefundable() { return order != null && order.canRefund(); }

    public boolean isRefundLocked() { return loading || isRefunded(); }

    public boolean isRefundRestricted() { return getReceiptTenders().size() > 1; }

    @Override public boolean requiresRefundPermission() { return !AppSettings.isAllowChangePrintMode(); }

    @Override public boolean hasRefundPermission() { return PosAccount.getState() != null; }

    /** Refunds the order, or only the given tender, with the reason the cashier gave. */
    public void refund(String reason, RestaurantOrderReceipt.ReceiptTender tender) {
        state.partialRefundTender = tender;
        lastAction = () -> refund(reason, tender);
        loading = true;
        view.setBusy(true);
        view.addSub(orderManager().payCashOrder(order, reason, state).subscribe(r -> {
            state.partialRefundTender = null;
            loading = false;
            view.setBusy(false);
            reloadOrder();
        }, this::onPaymentError));
    }

    // ---- printing and receipts ----

    public void printOrder() {
        session().getPrintModule().printOrder(order);
        printed = true;
    }

    @Override public void printReceipt() {
        if (getPrintReceipt() != null) {
            com.ixtavex.ypos.terminal.core.PrintManager.PrintOptions options = new com.ixtavex.ypos.terminal.core.PrintManager.PrintOptions();
            options.orderPresenterState = state;
            view.addSub(session().getPrintModule().printReceipt(order, options).subscribe(r -> { }, view::showThrowable));
            printed = true;
        }
    }

    @Override public void reprintReceipt() { printReceipt(); }

    @Override public void sendReceipt() {
        if (order != null && order.customer != null && order.customer.email != null) {
            view.addSub(orders().getReceipts(order.orderId, order.customer.email).subscribe(r -> {
                emailed = true;
                view.showMessage(R.string.done);
            }, view::showThrowable));
        }
    }

    // ---- split by seat ----

    /** Splits the order by seat: the items of each seat after the first go to a new order of their own, at the same table. */
    @Override public void splitBySeat() {
        if (order == null || !order.canSplitBySeat()) {
            return;
        }
        Map<Integer, List<String>> seats = new java.util.TreeMap<>();
        for (OrderItem item : order.orderItems) {
            seats.computeIfAbsent(item.seat, seat -> new ArrayList<>()).add(item.orderItemId);
        }
        String tableId = order.table == null ? null : order.table.tableId;
        view.addSub(Observable.from(new ArrayList<>(seats.values())).skip(1)
                .concatMap(ids -> orders().createOrder(UUID.randomUUID().toString(), order.type, getStore(), OrderService.SaleMode.NORMAL)
                        .flatMap(part -> orders().splitOrder(order.orderId, ids, part.orderId, tableId)).toObservable())
                .toList().subscribe(r -> reloadOrder(), view::showThrowable));
    }

    @Override public void showSplitDialog() { splitBySeat(); }

    // ---- delivery ----

    @Override public boolean canManageDelivery() { return isDelivery() && allowDeliveryPayment; }

    public boolean hasDeliveryDetails() { return order != null && order.deliveryDetails != null; }

    @Override public void payDelivery() {
        setPaidByStatus(PaidByStatus.LATER, true);
        checkout();
    }

    @Override public void reloadDelivery() { reloadOrder(); }

    public void updateDelivery() {
        AddToDeliveryRequest request = new AddToDeliveryRequest(order.orderId, order.getDeliveryCustomerAddressId(), getDeliveryTime(), order.notes, order.getDeliveryZoneId());
        request.wantPayBy = order.wantPayBy;
        request.partySize = order.partySize;
        request.changeFrom = order.changeFrom;
        view.addSub(orderManager().addToDeliveryWithChecks(order, request, view, false, false, true).subscribe(r -> reloadOrder(), view::showThrowable));
    }

    @Override public DeliveryZone2Store getDeliveryZoneStore() { return state.transientDeliveryZone; }

    @Override public DateTime getDeliveryTime() { return state.transientDeliveryTime != null ? state.transientDeliveryTime : order == null ? null : order.expected; }

    @Override public void setDeliveryTime(DateTime value) {
        state.transientDeliveryTime = value;
        if (order != null) {
            order.expected = value;
            save();
        }
        view.showDeliveryTime(value);
    }

    // ---- customer ----

    @Override public Single<?> selectCustomer(Customer customer) {
        return orders().setCustomer(order, customer).doOnSuccess(r -> {
            order.customer = customer;
            view.showCustomer(customer);
            onOrderChanged();
        });
    }

    public Single<?> saveCustomer(Customer customer) { return selectCustomer(customer); }

    public boolean hasCustomerResults() { return !isEmpty(state.findCustomerLatestSearchText); }

    @Override public Single<?> selectCustomerAddress(Customer customer, CustomerAddress address) {
        return selectCustomer(customer).doOnSuccess(r -> setAddress(address));
    }

    @Override public Single<?> loadAddressZone(CustomerAddress address) {
        state.transientCustomerAddress = address;
        return Single.just(address);
    }

    @Override public void saveCustomerNote(Customer customer, String note, boolean flag) { setNote(note); }

    @Override public void applyAddressStore(CustomerAddress address, Store store) {
        state.transientStoreAddress = store;
        setAddress(address);
    }

    @Override public void setAddress(CustomerAddress address) {
        state.transientCustomerAddress = address;
        if (order != null) {
            order.setDeliveryAddress(address);
        }
        view.showAddress(address);
    }

    @Override public void clearCustomer() {
        if (order != null) {
            order.customer = null;
            save();
        }
    }

    @Override public String getCustomerNote() { return getNote(); }

    @Override public boolean isAddressRequired() { return isDelivery(); }

    @Override public boolean isCustomerSelected() { return order != null && order.customer != null; }

    @Override public boolean isDeliveryAvailable() { return isStoreDelivery(); }

    @Override public boolean hasAddress() { return getAddress() != null; }

    /** The store the customer's addresses are zoned for (the address list's only caller reads it as a store id). */
    @Override public String getCustomerName() { return order == null ? null : order.storeId; }

    @Override public CustomerAddress getAddress() {
        return state.transientCustomerAddress != null ? state.transientCustomerAddress : order == null ? null : order.getDeliveryCustomerAddress();
    }

    @Override public void showCustomerDialog() { view.showCustomer(order == null ? null : order.customer); }

    @Override public void showDiscountDialog() { view.showOptions(new ArrayList<>(), 0); }

    @Override public void showActiveOrders() { view.onViewClosed(); }

    // ---- items ----

    @Override public String getItemDescription(OrderItem item) { return item.getModifiersAsString(); }

    @Override public String getItemName(OrderItem item) { return item.getQtyAndFullNameSafe(); }

    @Override public Single<?> submitItem(String from, String to, Order order, OrderItem item) {
        return orders().updateOrderItem(item, order, true).doOnSuccess(r -> reloadOrder());
    }

    @Override public void clearSelection() { state.currentTenderId = null; }
}
