/*
 * Declares only signatures, with no behaviour. Callers get four answers from it: the presenter,
 * the current fragment, the dialog-mode flag and whether the points screen is shown. Every other
 * method is a void command to open, edit or leave a checkout sub-screen, so a caller learns
 * nothing about its outcome.
 */
package com.ixtavex.ypos.terminal.order.callbacks;

import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

/**
 * What the checkout's panes and dialogs ask of the checkout screen: its presenter, and the
 * sub-screens to open or close.
 */
public interface OrderCheckoutCallbacks {

    OrderCheckoutPresenter getOrderPresenter();

    BaseFragment getCurrentFragment();

    boolean isDialogMode();

    void initPanes();

    void openCheckout();

    void backToCheckout();

    void closeSubScreen();

    void resetCheckoutState();

    void editNotes();

    void editPromoCode();

    /**
     * The address to edit is passed in by the caller rather than read from the presenter.
     */
    void editAddress(CustomerAddress deliveryAddress);

    void editCustomer(String prefill);

    void showCustomer();

    void showCustomerDetails(Customer customer);

    void showFindCustomer();

    void showCustomerAddresses();

    void showPointsSelection();

    boolean isPointsScreenShown();

    void showPaymentAmounts();

    void ensureAmountsShown();

    void showCustomPayment();

    void showMultiplePayment();

    void showCodeInput();

    /**
     * Carries the chosen TenderType as a notification rather than opening a named screen like its
     * neighbours.
     */
    void onTenderTypeSelected(TenderType tenderType);

    void showTableSelection(boolean preCard);

    void showOrderActions();

    void showOrderIdDialog();

    void showStatusHistory();

    void showAssembleDialog();
}
