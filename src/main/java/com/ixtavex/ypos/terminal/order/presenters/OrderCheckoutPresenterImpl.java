/*
 * Drives the checkout screen from the shared checkout presenter. The superclass holds the order
 * logic; this subclass refreshes the screen's panes after each order change, posts loading
 * notifications, and routes amount, tip, points, customer and table actions to the screen. A
 * private ViewBridge maps the superclass's generic view calls onto OrderCheckoutView, so the same
 * screen object is reached both through the bridge and through the checkoutView field. Its one
 * piece of its own state, payOnReceived, ties an asked received amount to checkout: it is set when
 * the amount dialog opens and used up by the next applyAmount.
 */
package com.ixtavex.ypos.terminal.order.presenters;

import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.order.activeorders.NoOpOrderView;
import com.ixtavex.ypos.terminal.order.callbacks.OrderCheckoutCallbacks;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;
import com.ixtavex.ypos.terminal.order.views.OrderCheckoutView;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.functions.Action1;

/**
 * The checkout presenter of the checkout screen: the shared checkout logic, reported to an
 * {@link OrderCheckoutView}, with card payments handed to the screen's hardware payment.
 */
public class OrderCheckoutPresenterImpl extends OrderCheckoutPresenter {

    /**
     * The same screen object the ViewBridge wraps, held directly for the screen calls that the
     * bridge does not cover.
     */
    private final OrderCheckoutView checkoutView;
    /**
     * True only between opening the received-amount dialog and the next applyAmount. Choosing
     * Multiple or a tender type clears it, so the amount of a split's part never triggers
     * checkout.
     */
    private boolean payOnReceived;

    /**
     * The only way to build this presenter, since the constructor is private; every argument
     * except the view goes to the superclass unchanged.
     */
    public static OrderCheckoutPresenter create(OrderCheckoutView view, Order order, boolean forceClosed,
                                                boolean allowDeliveryPayment, boolean allowDeliveryPaymentWithoutCustomer,
                                                PaidByStatus paidBy) {
        return new OrderCheckoutPresenterImpl(view, order, forceClosed, allowDeliveryPayment, allowDeliveryPaymentWithoutCustomer, paidBy);
    }

    private OrderCheckoutPresenterImpl(OrderCheckoutView view, Order order, boolean forceClosed, boolean allowDeliveryPayment,
                                       boolean allowDeliveryPaymentWithoutCustomer, PaidByStatus paidBy) {
        // The bridge is built inline because no statement may come before super(). So checkoutView
        // is set only after the superclass constructor returns, and any override called from
        // inside that constructor would find it still null.
        super(new ViewBridge(view), order, forceClosed, allowDeliveryPayment, allowDeliveryPaymentWithoutCustomer, paidBy);
        this.checkoutView = view;
    }

    @Override protected void onOrderChanged() {
        // The superclass updates first so every pane below reads the new order; refreshPaidState
        // comes last, after the paid-by status has been pushed.
        super.onOrderChanged();
        checkoutView.onOrderUpdated();
        checkoutView.onReceiptChanged();
        checkoutView.onTendersChanged();
        checkoutView.updateTotals();
        checkoutView.onPaidByChanged(getPaidBy());
        checkoutView.refreshPaidState();
    }

    /** Tells the checkout panes (args[0] is the checkout screen) that the order is loading or shown. */
    @Override protected void onLoading(boolean started) {
        // Starting posts three ids and finishing posts six. The last of the six is
        // showCheckoutEmpty when no order is loaded and showCheckoutContent otherwise; each id is
        // posted in array order with the screen as its argument.
        int[] ids = started
                ? new int[]{NotificationCenter.orderLoadingStarted, NotificationCenter.EVENT_SHOW_LOADING, NotificationCenter.LOADING_START}
                : new int[]{NotificationCenter.orderLoadingFinished, NotificationCenter.EVENT_SHOW_CONTENT, NotificationCenter.LOADING_END,
                        NotificationCenter.orderPaymentsUpdated, NotificationCenter.ORDER_REFRESH,
                        getOrder() == null ? NotificationCenter.showCheckoutEmpty : NotificationCenter.showCheckoutContent};
        for (int id : ids) {
            NotificationCenter.getInstance().postNotificationName(id, checkoutView);
        }
    }

    /** The received amount's change shows in the amounts pane (a split's part: its Add follows the amount); the amount asked by showPaymentAmounts (the phone's dialog) pays. */
    @Override public void applyAmount(BigDecimal amount, boolean partial, boolean closeAfter) {
        // The superclass records the amount first, so onPaymentsUpdated shows the new state.
        super.applyAmount(amount, partial, closeAfter);
        checkoutView.onPaymentsUpdated();
        // In a split, the floating buttons are not repopulated (second flag false), unlike the
        // true, true used when the Multiple pane or a tender type opens.
        if (getPaidBy() == PaidByStatus.MULTIPLE) {
            checkoutView.updatePanelButtons(true, false);
        }
        if (payOnReceived) {
            // Cleared before checkout(), so an applyAmount reached again during checkout does not
            // start a second checkout.
            payOnReceived = false;
            checkout();
        }
    }

    /** The phone's Cash button: the received amount is asked (ReceivedAmountDialog), whose OK pays. */
    @Override protected void payInCash() {
        super.payInCash();
        showPaymentAmounts();
    }

    /** The phone's Received entry calls this: the received amount is asked again. */
    @Override public void setHeld(boolean flag) {
        super.setHeld(flag);
        showPaymentAmounts();
    }

    private void showPaymentAmounts() {
        // For a screen without OrderCheckoutCallbacks nothing is shown and payOnReceived keeps its
        // current value.
        if (checkoutView instanceof OrderCheckoutCallbacks) {
            payOnReceived = true;
            ((OrderCheckoutCallbacks) checkoutView).showPaymentAmounts();
        }
    }

    @Override public void showDiscountDialog() { checkoutView.showDiscountDialog(); }

    /** Multiple opens the Multiple pane, and so does a part added on the amounts pane. */
    @Override public void setPaidByStatus(PaidByStatus paidByStatus, boolean flag) {
        super.setPaidByStatus(paidByStatus, flag);
        if (paidByStatus == PaidByStatus.MULTIPLE && checkoutView instanceof OrderCheckoutCallbacks) {
            // Switching to Multiple drops a pending pay-on-receive, so the amount typed for a part
            // does not check out the order.
            payOnReceived = false;
            ((OrderCheckoutCallbacks) checkoutView).showMultiplePayment();
            checkoutView.updatePanelButtons(true, true);
        }
    }

    /** A tender's amount field on the Multiple pane: its part is typed on the amounts pane. */
    @Override protected void onTenderTypeSelected(TenderType type) {
        // Cleared even when the screen cannot show the tender, unlike in setPaidByStatus, where
        // the flag is touched only for a callbacks screen.
        payOnReceived = false;
        if (checkoutView instanceof OrderCheckoutCallbacks) {
            ((OrderCheckoutCallbacks) checkoutView).onTenderTypeSelected(type);
            checkoutView.updatePanelButtons(true, true);
        }
    }

    /**
     * Tips use the screen's amount entry directly rather than the bridge's showAmountInput, and
     * the entered amount goes straight to applyTip.
     */
    @Override public void showTipDialog() { checkoutView.enterAmount(amount -> applyTip(amount, null, true, false)); }

    @Override public void selectTable(rx.functions.Action0 onSelected) {
        super.selectTable(onSelected);
        if (checkoutView instanceof OrderCheckoutCallbacks) {
            ((OrderCheckoutCallbacks) checkoutView).showTableSelection(false);
        }
    }

    /** The Points button, the Use points row and the points spent entry call this: the points are chosen on the screen. */
    @Override public void unlockOrder() {
        if (checkoutView instanceof OrderCheckoutCallbacks) {
            ((OrderCheckoutCallbacks) checkoutView).showPointsSelection();
        }
    }

    @Override public void showCustomerDialog() {
        if (checkoutView instanceof OrderCheckoutCallbacks) {
            ((OrderCheckoutCallbacks) checkoutView).showFindCustomer();
        }
    }

    /** The shared presenter's view calls, passed to the checkout screen. */
    private static class ViewBridge extends NoOpOrderView {
        private final OrderCheckoutView view;

        ViewBridge(OrderCheckoutView view) {
            this.view = view;
        }

        /**
         * Progress in the shared presenter locks the whole checkout screen.
         */
        @Override public void showProgress() { view.lockCheckout(); }

        @Override public void hideProgress() { view.unlockCheckout(); }

        @Override public void showThrowable(Throwable t) { view.handleError(t); }

        @Override public void showFailure(Throwable t) { view.onLoadError(t); }

        @Override public void showMessage(int messageId) { view.showMessage(messageId); }

        @Override public void showText(String details) { view.showMessage(details); }

        /**
         * onViewClosed and closeView differ only in the flag they pass to finishCheckout.
         */
        @Override public void onViewClosed() { view.finishCheckout(false); }

        /** Close and new order: the order's type waits as the next new order's (finishCheckout(true)). */
        @Override public void closeView() { view.finishCheckout(true); }

        /** The shared presenter asks for a card payment this way. */
        @Override public void showOrderReceipt(Order order, RestaurantOrderReceipt receipt) { view.startHardwarePayment(order, receipt); }

        @Override public void showOrderReceiptWithNote(Order order, RestaurantOrderReceipt receipt, String note) {
            view.startHardwarePayment(order, receipt, note);
        }

        /**
         * Busy maps onto the payment processing dialog: true shows it and false dismisses it.
         */
        @Override public void setBusy(boolean busy) {
            if (busy) {
                view.showPaymentProcessingDialog();
            } else {
                view.dismissPaymentProcessingDialog();
            }
        }

        @Override public void showAmountInput(Action1<BigDecimal> callback) { view.enterAmount(callback); }

        @Override public void showOptions(List<DialogOptions> options, int selectedIndex) { view.showOptions(options, 0); }

        @Override public void showReceipts(List<RestaurantOrderReceipt> receipts) { view.showTransactions(receipts); }

        /**
         * These three ignore their argument; the screen re-reads the delivery time, customer and
         * address itself.
         */
        @Override public void showDeliveryTime(DateTime dateTime) { view.updateDeliveryTime(); }

        @Override public void showCustomer(Customer customer) { view.updateCustomerInfo(); }

        @Override public void showAddress(CustomerAddress address) { view.updateDeliveryInfo(); }

        /**
         * Both delivery prompts hand the caller's subscriber to the screen, which answers the
         * waiting Single through it; a retry goes to askChangeFrom instead.
         */
        @Override public void addToDelivery(SingleSubscriber<? super Object> sub, AddToDeliveryRequest request) { view.askPartySize(sub, request); }

        @Override public void retryAddToDelivery(SingleSubscriber<? super Object> sub, AddToDeliveryRequest request) { view.askChangeFrom(sub, request); }

        @Override public void observe(NotificationCenter.NotificationObserver observer, int... ids) {
            // Observers are registered only when the screen also implements ObservationRegistry;
            // otherwise the registration is dropped.
            if (view instanceof com.ixtavex.ypos.terminal.common.misc.ObservationRegistry) {
                ((com.ixtavex.ypos.terminal.common.misc.ObservationRegistry) view).observe(observer, ids);
            }
        }

        @Override public Subscription addSub(Subscription sub) {
            // Returns the subscription it was given, not whatever view.addSub returns.
            view.addSub(sub);
            return sub;
        }

        @Override public String getString(int resId, Object... args) { return view.getString(resId, args); }

        /**
         * The three request methods return the screen's Single as it is.
         */
        @Override public Single<Tender> requestTender() { return view.selectCustomPaymentTender(); }

        @Override public Single<Boolean> requestConfirmation() { return view.askConfirmation(); }

        @Override public Single<String> requestInput() { return view.requestInput(); }
    }
}
