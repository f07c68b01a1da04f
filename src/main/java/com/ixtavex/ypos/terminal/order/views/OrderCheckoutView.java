/*
 * Declares every operation the checkout screen offers its presenter: pane refreshes after order,
 * receipt or tender changes, progress and error reporting, hardware card payment, and dialogs. The
 * dialogs answer either through callbacks (Action0, Action1) or through rx Singles and
 * SingleSubscribers.
 */
package com.ixtavex.ypos.terminal.order.views;

import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower;
import com.ixtavex.ypos.terminal.order.StoreListener;

import org.joda.time.DateTime;

import java.math.BigDecimal;
import java.util.List;

import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.functions.Action0;
import rx.functions.Action1;

/**
 * The checkout screen as its presenter (OrderCheckoutPresenterImpl) drives it: the panes it
 * refreshes when the order, receipt or tenders change, and the dialogs it asks for.
 */
public interface OrderCheckoutView {

    String getString(int resId, Object... formatArgs);

    Subscription addSub(Subscription subscription);

    void onOrderUpdated();

    void onReceiptChanged();

    void onTendersChanged();

    void onPaymentsUpdated();

    void onPaidByChanged(PaidByStatus paidBy);

    void refreshPaidState();

    void updateTotals();

    void updateDiscounts();

    void updateNotes();

    void updatePartySize();

    void updateOrderType();

    void updateOrderItems();

    void updateCustomerInfo();

    void updateDeliveryInfo();

    void updateDeliveryTime();

    /**
     * OrderCheckoutPresenterImpl passes true, false after an amount in a split, and true, true
     * when the Multiple pane or a tender type opens.
     */
    void updatePanelButtons(boolean formCenterPaneId, boolean populateFloatingButtons);

    void showMessage(String message);

    void showMessage(int messageRes);

    void onLoadError(Throwable e);

    void handleError(Throwable error);

    /**
     * Paired with unlockCheckout; the presenter's bridge calls the two for the shared presenter's
     * showProgress and hideProgress.
     */
    void lockCheckout();

    void unlockCheckout();

    void showPaymentProcessingDialog();

    void dismissPaymentProcessingDialog();

    /**
     * The bridge calls this when the shared presenter shows an order receipt, which is how a card
     * payment starts.
     */
    void startHardwarePayment(Order order, RestaurantOrderReceipt receipt);

    /**
     * The presenter passes the shared presenter's receipt note as txSrcId.
     */
    void startHardwarePayment(Order order, RestaurantOrderReceipt receipt, String txSrcId);

    void showVerificationDialog(String message, Action0 retryCallback, Action0 identityVerificationStarted);

    void setVerificationMessage(String message);

    void dismissVerificationDialog();

    void showConfirm(int titleResourceId, Action0 callback);

    void showConfirm(String title, Action0 callback, android.content.DialogInterface.OnClickListener decline);

    Single<Boolean> askConfirmation();

    Single<String> requestInput();

    /**
     * Used both for tips, where the amount goes to applyTip, and for the shared presenter's amount
     * input.
     */
    void enterAmount(Action1<BigDecimal> callback);

    Single<Tender> selectCustomPaymentTender();

    Single<Object> showOrderSelection();

    void showOptions(List<DialogOptions> options, int titleResId);

    void showCardOptions(List<DialogData> data);

    void showTransactions(List<RestaurantOrderReceipt> list);

    void showDiscountDialog();

    void showDeliveryTimeDialog(DateTime currentDate);

    void loadStores(StoreListener listener);

    void selectDeliveryZone(Store store, DeliveryZoneDialogShower.DeliveryZoneSelectionListener callback);

    /**
     * Both take the subscriber of the shared presenter's add-to-delivery Single; askChangeFrom is
     * the one reached on a retry.
     */
    void askPartySize(SingleSubscriber<? super Object> s, AddToDeliveryRequest request);

    void askChangeFrom(SingleSubscriber<? super Object> s, AddToDeliveryRequest request);

    void setResultOk();

    /**
     * True on the shared presenter's closeView, false on onViewClosed.
     */
    void finishCheckout(boolean exitActivity);

    void finishActivity();
}
