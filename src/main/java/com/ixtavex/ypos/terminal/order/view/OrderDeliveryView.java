/*
 * Contract for an order view that combines resource-string lookup, observation registration and
 * the add-to-delivery callbacks with display, dialog and input methods. Prompts that wait on the
 * user, such as requestTender, requestInput and requestConfirmation, return an rx Single. The show
 * and set methods return nothing. A run of onView methods mirrors view lifecycle stages, and
 * addSub takes and returns a Subscription.
 */
package com.ixtavex.ypos.terminal.order.view;

import android.content.DialogInterface;

import com.ixtavex.ypos.terminal.common.ResourceStrings;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower;
import com.ixtavex.ypos.terminal.order.StoreListener;

import java.math.BigDecimal;
import java.util.List;

import org.joda.time.DateTime;

import rx.Single;
import rx.Subscription;

/**
 * Extending DeliveryAddCallbacks puts addToDelivery and retryAddToDelivery on the view itself.
 */
public interface OrderDeliveryView extends ResourceStrings, ObservationRegistry, DeliveryAddCallbacks {

    void showProgress();

    void hideProgress();

    void showError();

    void showConfirm();

    void showWarning();

    void showInfo();

    void showChoices();

    void showAddressPicker();

    boolean isAddressValid();

    void clearAddressFields();

    void dismissDialog();

    Single<Tender> requestTender();

    void closeView();

    void focusFirstField();

    boolean isConfirmed();

    void scrollToEnd();

    Single<String> requestInput();

    void clearNote();

    Single<Boolean> requestConfirmation();

    void enableSubmit();

    void disableSubmit();

    void showKeyboard();

    void hideKeyboard();

    void refreshList();

    void clearList();

    void showMessage(int subtitle);

    void showMessageWithAction(int messageId, rx.functions.Action0 action);

    void showCustomer(Customer customer);

    void showAddress(CustomerAddress address);

    void showOrderReceipt(Order order, RestaurantOrderReceipt receipt);

    void showOrderReceiptWithNote(Order order, RestaurantOrderReceipt receipt, String note);

    void showPaidStatus(PaidByStatus paidByStatus);

    void showZoneDialog(Store store, DeliveryZoneDialogShower.DeliveryZoneSelectionListener listener);

    void showTenderType(TenderType tenderType);

    void showRefundDialog(StoreListener listener);

    /**
     * The message comes with both an RxJava Action0 and an Android DialogInterface click listener.
     */
    void showActionDialog(String message, rx.functions.Action0 action, DialogInterface.OnClickListener listener);

    /**
     * Separate Action0 handlers cover the yes and no answers.
     */
    void showConfirmDialog(String message, rx.functions.Action0 yesHandler, rx.functions.Action0 noHandler);

    void showThrowable(Throwable throwable);

    void showReceipts(List<RestaurantOrderReceipt> receipts);

    void showOptions(List<DialogOptions> options, int selection);

    void showDeliveryTime(DateTime deliveryTime);

    /**
     * The entered amount reaches the caller through the Action1 as a BigDecimal instead of as a
     * return value.
     */
    void showAmountInput(rx.functions.Action1<BigDecimal> numberAction);

    void setBusy(boolean busy);

    /**
     * Enables the print and post buttons independently of each other.
     */
    void setButtonsEnabled(boolean printEnabled, boolean postEnabled);

    /**
     * Takes a Subscription and returns one, so the call can be used inline.
     */
    Subscription addSub(Subscription subscription);

    void showText(String text);

    void showFailure(Throwable throwable);

    void enableView();

    void disableView();

    void clearInput();

    void setInputText(String text);

    void resetView();

    void onViewCreated2();

    void onViewShown();

    void onViewHidden();

    void onViewResumed();

    void onViewPaused();

    void onViewStopped();

    void onViewDestroyed();

    void onViewReady();

    /**
     * Save completion is observed through a Single<Object>, so callers cast any emitted value.
     */
    Single<Object> observeSave();

    void onViewClosed();

    void onViewReset();

    void onViewRefresh();

    void onViewUpdate();

    void onViewSelect();

    void onViewCancel();

    void onViewConfirm();

    void onViewSubmit();

    void onViewBack();

    void onViewNext();

    /**
     * Redeclared from ResourceStrings: takes a resource id plus varargs arguments, in the style of
     * Android's formatted getString.
     */
    @Override
    String getString(int resid, Object... args);

    /**
     * A boolean check on the view's destroyed state, available to callers before they update the
     * view.
     */
    boolean isViewDestroyed();

    void showItems(List<DialogData> items);

    void setChecked(boolean flag);

    void setTitle(String message);

}
