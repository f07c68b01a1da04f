/*
 * Runs the checkout flow for one order and passes the presenter's view callbacks on to child
 * screens. On tablets it keeps three panes: a receipt in left_pane, a working screen in
 * center_pane and the order summary in right_pane. It rebuilds the bottom panel's button sets
 * whenever the center screen or the order changes. On phones it keeps one fragment stack rooted at
 * the order screen and pushes or pops screens instead. The presenter is built in onViewCreated
 * from the arguments newInstance stores, and child screens reach it through getPresenterOf.
 * Refresh callbacks look up child screens by tag and skip any that are absent.
 */
package com.ixtavex.ypos.terminal.order.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseParentFragment;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.core.utils.CodeParser;
import com.ixtavex.ypos.terminal.hardware.HardwarePayments;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate;
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;
import com.ixtavex.ypos.terminal.order.AmountDialogShower;
import com.ixtavex.ypos.terminal.order.AssembleDialogShower;
import com.ixtavex.ypos.terminal.order.ChangeFromDialogShower;
import com.ixtavex.ypos.terminal.order.ScanCodeDialogShower;
import com.ixtavex.ypos.terminal.order.ConfirmationDialogShower;
import com.ixtavex.ypos.terminal.order.DeliveryTimeDialogShower;
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower;
import com.ixtavex.ypos.terminal.order.DiscountDialogShower;
import com.ixtavex.ypos.terminal.order.EditCustomerDialogShower;
import com.ixtavex.ypos.terminal.order.EditNotesDialogShower;
import com.ixtavex.ypos.terminal.order.InputDialogShower;
import com.ixtavex.ypos.terminal.order.OrderActionsDialogShower;
import com.ixtavex.ypos.terminal.order.OrderIdDialogShower;
import com.ixtavex.ypos.terminal.order.OrderSelectionDialogShower;
import com.ixtavex.ypos.terminal.order.OrderStatusHistoryDialogShower;
import com.ixtavex.ypos.terminal.order.PartySizeDialogShower;
import com.ixtavex.ypos.terminal.order.StoreListener;
import com.ixtavex.ypos.terminal.order.StoreSelectionPresenter;
import com.ixtavex.ypos.terminal.order.adapters.CardListAdapter;
import com.ixtavex.ypos.terminal.order.callbacks.OrderCheckoutCallbacks;
import com.ixtavex.ypos.terminal.order.activeorders.ActiveOrdersController;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;
import com.ixtavex.ypos.terminal.order.host.OrderView;
import com.ixtavex.ypos.terminal.order.presenters.OrderCheckoutPresenterImpl;
import com.ixtavex.ypos.terminal.order.views.OrderCheckoutView;
import com.ixtavex.ypos.terminal.profile.fragments.AddAddressFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.android.schedulers.AndroidSchedulers;
import rx.Notification;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.Single;
import rx.SingleSubscriber;

/**
 * Checkout screen. On tablets it lays out the receipt, payment and order panes and
 * fills the panel buttons; on phones it shows the same screens as a fragment stack.
 */
public class OrderCheckoutFragment extends BaseParentFragment
		implements OrderCheckoutView, OrderCheckoutCallbacks, OrderView {

	/**
	 * Builds the fragment and its arguments, and the keys written here must match the ones
	 * onViewCreated reads. The layout depends on the device and the closed flag. A tablet with
	 * closed true gets checkout_f_tablet_closed, and a tablet with closed false gets
	 * checkout_f_tablet. A phone always gets parent_f, while the closed flag is still stored under
	 * EXTRA_FORCE_CLOSED.
	 */
	public static BaseFragment newInstance(String orderJson, boolean closed, boolean allowDeliveryPayment, boolean allowDeliveryPaymentWithoutCustomer,
								  PaidByStatus preselectPaidBy) {
		OrderCheckoutFragment fragment = new OrderCheckoutFragment();
		Bundle args = new Bundle();
		int id = DeviceUtils.isTablet() ?
				closed ? R.layout.checkout_f_tablet_closed : R.layout.checkout_f_tablet : R.layout.parent_f;
		args.putInt("layoutIdArg", id);
		args.putString("EXTRA_ORDER", orderJson);
		args.putBoolean("EXTRA_FORCE_CLOSED", closed);
		args.putBoolean("EXTRA_ALLOW_DELIVERY_PAYMENT", allowDeliveryPayment);
		args.putBoolean("EXTRA_ALLOW_DELIVERY_PAYMENT_WITHOUT_CUSTOMER", allowDeliveryPaymentWithoutCustomer);
		// preselectPaidBy may be null, in which case onViewCreated's cast reads back null and
		// passes it to the presenter unchanged.
		args.putSerializable("EXTRA_PRESELECT_PAID_BY", preselectPaidBy);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * These are the values checkoutState takes. lockCheckout sets STATE_REFUNDED, onLoadError sets
	 * STATE_PAID, and unlockCheckout and resetCheckoutState set STATE_ALL_EDITABLE. Other code
	 * reads the value through getCheckoutState.
	 */
	public final static int

			STATE_REFUNDED = 0,
			STATE_PAID = 1,
			STATE_ALL_EDITABLE = 3;

	/**
	 * Stays null until onViewCreated runs. getPresenterOf reads this field directly from child
	 * screens, so they must not ask for it before this fragment's view exists.
	 */
	OrderCheckoutPresenter presenter;

	/**
	 * Holds the identity verification dialog while it is up. It is cleared on dismiss, cancel or
	 * the cancel button, which turns setVerificationMessage and dismissVerificationDialog into
	 * no-ops.
	 */
	private AlertDialog errorDialog;
	/**
	 * Holds the payment processing dialog. Only the OK button clears this field, so after a cancel
	 * it still refers to the closed dialog.
	 */
	private AlertDialog paymentDialog;

	private int checkoutState = STATE_ALL_EDITABLE;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The presenter must exist before initPanes runs, because buildPanes and updatePanelButtons
	 * read the order from it. presenter.onCreate comes last, once the pane fragments have been
	 * queued.
	 */
	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Bundle args = getArguments();
		String orderJson = args.getString("EXTRA_ORDER");
		// A null or empty order JSON hands the presenter a null order instead of parsing it.
		presenter = OrderCheckoutPresenterImpl.create(this, Utilities.isEmpty(orderJson) ? null :
						JsonUtils.fromJson(orderJson, Order.class),
				args.getBoolean("EXTRA_FORCE_CLOSED", false),
				args.getBoolean("EXTRA_ALLOW_DELIVERY_PAYMENT", false),
				args.getBoolean("EXTRA_ALLOW_DELIVERY_PAYMENT_WITHOUT_CUSTOMER", false),
				(PaidByStatus) args.getSerializable("EXTRA_PRESELECT_PAID_BY"));
		initPanes();
		presenter.onCreate();

		if (!DeviceUtils.isTablet()) { // No container padding on phones
			view.findViewById(R.id.fragmentContainer).setPadding(0, 0, 0, 0);
		}
	}

	/**
	 * On tablets the notes editor opens as a dialog over the current center screen; on phones it
	 * becomes a full screen pushed on the stack.
	 */
	@Override public void editNotes() {
		if (DeviceUtils.isTablet()) {
			new EditNotesDialogShower(getOrderPresenter(), getCurrentFragment(),
					null).show();
		} else {
			pushFragment(EditNotesFragment.newInstance());
		}
	}

	/**
	 * On tablets the points screen replaces the center pane and both button sets are rebuilt for
	 * it.
	 */
	@Override public void showPointsSelection() {
		BaseFragment fragment = OrderPointsFragment.newInstance();

		if (DeviceUtils.isTablet()) {
			showInCenterPane(fragment);
			updatePanelButtons(true, true);
		} else {
			// On phones the screen is shown as a dialog through the parent's fragment manager.
			// That leaves it without a parent fragment, so the target set here is what
			// getPresenterOf falls back to.
			fragment.setTargetFragment(this, 78787);
			fragment.show(getFragmentManager(), fragment.getLogTag());
		}
	}

	/**
	 * Hides the keyboard before any screen change. On tablets only center_pane is refilled,
	 * through buildPanes' createLeftPane flag, which picks the default screen for the order's
	 * state. On phones it goes back one step.
	 */
	@Override public void closeSubScreen() {
		BaseFragment.hideSoftKeyboard(getBaseActivity());
		if (DeviceUtils.isTablet()) {
			buildPanes(false, true, false);
		} else {
			goBack();
		}

	}

	@Override public void showDiscountDialog() {
		new DiscountDialogShower(getOrderPresenter(), getCurrentFragment(),
				null).show();
	}

	/**
	 * On tablets an amounts screen already in the center pane is refreshed in place, and any other
	 * screen is replaced by a new amounts screen. On phones the order screen shows its details
	 * instead.
	 */
	@Override public void showPaymentAmounts() {
		if (DeviceUtils.isTablet()) {
			Fragment f = getChildFragmentManager().findFragmentById(R.id.center_pane);
			if (f != null && f instanceof OrderAmountsFragment) {
				((OrderAmountsFragment) f).onRefreshRequest();
			} else {
				showAmountsPane();
			}
		} else {
			OrderFragment o = findOrderFragment();
			if (o != null) {
				o.showOrderDetails();
			}
		}
	}

	/**
	 * findAmountsFragment only finds something on tablets, so on phones only the order screen
	 * refreshes. The TENDERS_CHANGED broadcast then goes out with this fragment as its payload.
	 */
	@Override public void onTendersChanged() {
		OrderAmountsFragment amountsFragment = findAmountsFragment();
		if (amountsFragment != null) {
			amountsFragment.refreshAmounts();
		}
		OrderFragment orderFragment = findOrderFragment();
		if (orderFragment != null) {
			orderFragment.onDataRefresh();
		}
		NotificationCenter.getInstance().post(NotificationCenter.TENDERS_CHANGED, this);
	}

	@Nullable
	private OrderAmountsFragment findAmountsFragment() {
		if (DeviceUtils.isTablet()) {
			BaseFragment fragment = (BaseFragment) findChildFragment("OrderAmountsFragment");
			if (fragment != null && fragment instanceof OrderAmountsFragment) {
				return (OrderAmountsFragment) fragment;
			}
		}
		return null;
	}

	@Nullable
	private OrderPaidActionsFragment findPaidActionsFragment() {
		if (DeviceUtils.isTablet()) {
			BaseFragment fragment = (BaseFragment) findChildFragment("OrderPaidActionsFragment");
			if (fragment != null && fragment instanceof OrderPaidActionsFragment) {
				return (OrderPaidActionsFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Asks the amounts screen for a full refresh rather than refreshAmounts, and also refreshes
	 * the receipt adapter before posting ORDER_UPDATED.
	 */
	@Override public void onOrderUpdated() {
		if (DeviceUtils.isTablet()) {
			OrderAmountsFragment amountsFragment = findAmountsFragment();
			if (amountsFragment != null) {
				amountsFragment.onRefreshRequest();
			}
		}
		OrderFragment orderFragment = findOrderFragment();
		if (orderFragment != null) {
			orderFragment.onDataRefresh();
		}
		OrderReceiptFragment receiptFragment = findReceiptFragment();
		if (receiptFragment != null) {
			receiptFragment.refreshAdapter();
		}
		NotificationCenter.getInstance().post(NotificationCenter.ORDER_UPDATED, this);
	}

	@Override public void showMessage(String email) {
		Toaster.show(getActivity(), email);
	}

	/**
	 * The null check is enough to guard the call, since instanceof is false for null. The result
	 * is set only when the host is a standalone activity, never when it is MainActivity.
	 */
	@Override public void setResultOk() {
		FragmentActivity activity = getActivity();
		if (!(activity instanceof MainActivity) && activity != null) {
			activity.setResult(Activity.RESULT_OK);
		}
	}

	@Override public void showMessage(int messageRes) {
		Toaster.show(getActivity(), messageRes);
	}

	@Override public void updateCustomerInfo() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	/**
	 * Finishes the hosting activity unless it is MainActivity. With exitActivity set, it stores
	 * the order type for the active orders screen. DELIVERY, TAKE_OUT and DINE_IN are kept as they
	 * are, any other non-null type is stored as TAKE_OUT, and a null type leaves the pending value
	 * unchanged.
	 */
	@Override public void finishCheckout(boolean exitActivity) {
		setResultOk();
		if (getActivity() != null && !(getActivity() instanceof MainActivity)) {
			getActivity().finish();
		}
		if (exitActivity) {
			OrderType type = getOrderPresenter().getOrder().type;
			if (type != null) {
				if (type == OrderType.DELIVERY ||
						type == OrderType.TAKE_OUT ||
						type == OrderType.DINE_IN) {
					ActiveOrdersController.pendingOrderType = type;
				} else {
					ActiveOrdersController.pendingOrderType = OrderType.TAKE_OUT;
				}
			}
		}
	}

	/**
	 * Refreshes the order screen and, on tablets only, the totals of the paid-actions screen.
	 */
	@Override public void refreshPaidState() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
		OrderPaidActionsFragment orderPaidActionsFragment = findPaidActionsFragment();
		if(orderPaidActionsFragment != null){
			orderPaidActionsFragment.refreshTotals();
		}
	}

	/**
	 * Unlike onTendersChanged, the PAYMENTS_UPDATED broadcast carries the presenter as its payload
	 * instead of this fragment.
	 */
	@Override public void onPaymentsUpdated() {
		OrderAmountsFragment amountsFragment = findAmountsFragment();
		if (amountsFragment != null) {
			amountsFragment.refreshAmounts();
		}
		OrderFragment orderFragment = findOrderFragment();
		if (orderFragment != null) {
			orderFragment.onDataRefresh();
		}
		NotificationCenter.getInstance().post(NotificationCenter.PAYMENTS_UPDATED, presenter);
	}

	@Override public void updateDeliveryInfo() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	@Override public void updateOrderType() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	@Override public void updatePartySize() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	@Override public void updateNotes() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	/**
	 * The address finder is built for the order's current customer, with null and 0 passed through
	 * as its other arguments. On tablets the panel is rebuilt for the address screen.
	 */
	@Override public void showCustomerAddresses() {
		FindCustomerAddressFragment fragment = FindCustomerAddressFragment.newInstance(presenter.getOrder().customer,
				null, 0);

		if (DeviceUtils.isTablet()) {
			showInCenterPane(fragment);
			updatePanelButtons(true, true);
		} else {
			pushFragment(fragment);
		}
	}

	private void showInCenterPane(BaseFragment fragment) {
		// This is a tablet-only helper. Callers follow it with updatePanelButtons, which finds the
		// active screen by center_pane id.
		replaceFragment(null, fragment, R.id.center_pane, false, true);
		getChildFragmentManager().executePendingTransactions(); // the panel buttons that follow are the new pane's
	}

	@Override public void updateDeliveryTime() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	/**
	 * The delivery time dialog is hosted by this fragment and starts at the given date.
	 */
	@Override public void showDeliveryTimeDialog(DateTime currentDate) {
		new DeliveryTimeDialogShower(this, getOrderPresenter(),
				currentDate).show();
	}

	/**
	 * Discounts change both the summary and the receipt lines, so both are refreshed. The receipt
	 * refresh happens only on tablets.
	 */
	@Override public void updateDiscounts() {
		OrderFragment orderFragment = findOrderFragment();
		if (orderFragment != null) {
			orderFragment.onDataRefresh();
		}
		OrderReceiptFragment receiptFragment = findReceiptFragment();
		if (receiptFragment != null) {
			receiptFragment.refreshAdapter();
		}
	}

	@Nullable
	private OrderReceiptFragment findReceiptFragment() {
		// Tablet-only lookup by tag. On phones this returns null, so receipt refreshes through
		// this helper do nothing there.
		if (DeviceUtils.isTablet()) {
			BaseFragment fragment = (BaseFragment) findChildFragment("OrderReceiptFragment");
			if (fragment != null && fragment instanceof OrderReceiptFragment) {
				return (OrderReceiptFragment) fragment;
			}
		}
		return null;
	}

	/**
	 * Only the totals refresh runs here, not the full onDataRefresh the other update callbacks
	 * use.
	 */
	@Override public void updateTotals() {
		OrderFragment orderFragment = findOrderFragment();
		if (orderFragment != null) {
			orderFragment.onTotalsChanged();
		}
	}

	/**
	 * The state is set before the isAdded check, so getCheckoutState reports STATE_PAID even when
	 * the error arrives after the fragment has detached.
	 */
	@Override public void onLoadError(Throwable e) {
		checkoutState = STATE_PAID;
		if (!isAdded()) {
			return;
		}

		OrderFragment orderFragment = findOrderFragment();
		if (orderFragment != null) {
			orderFragment.showError(e);
		}

	}

	/**
	 * Shows the order's status history in a dialog over the current center screen.
	 */
	@Override public void showStatusHistory() {
		new OrderStatusHistoryDialogShower(getOrderPresenter(), getCurrentFragment()).showHistory();
	}

	@Override public void finishActivity() {
		FragmentActivity activity = getActivity();
		if (activity != null) {
			activity.finish();
		}
	}

	@Override public void showAssembleDialog() {
		new AssembleDialogShower(getOrderPresenter().getOrder(), getCurrentFragment()).show();
	}

	/**
	 * Lists the given receipts in a transactions dialog for the current order.
	 */
	@Override public void showTransactions(List<RestaurantOrderReceipt> list) {
		new OrderTransactionDialogShower(this, getOrderPresenter().getOrder(), list).show();
	}

	/**
	 * Rebuilds the buttons in two independent parts. With formCenterPaneId set, it builds the row
	 * matching whatever screen sits in center_pane. With populateFloatingButtons set, it rebuilds
	 * the bottom left and right action lists. On phones only the order screen's pay buttons are
	 * refreshed. Without a view the method does nothing.
	 */
	@Override public void updatePanelButtons(boolean formCenterPaneId, boolean populateFloatingButtons) {
		if (!hasView()) {
			return;
		}

		// Initialize floating buttons

		OrderFragment o = findOrderFragment();
		// This runs on phones as well as tablets, before any tablet check.
		if (o != null) {
			o.updatePayButtons();
		}

		// Initialize floating buttons for tablet

		if (DeviceUtils.isTablet()) {
			// Void goes to the right part of the bottom panel unless the address screen is shown
			boolean voidInRightPanel = true;
			// voidInRightPanel changes only in the address-screen branch below, and the void
			// button placement further down reads it.
			if (formCenterPaneId) {
				Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.center_pane);
				final View centerPane = getView().findViewById(R.id.center_pane);
				final View rightPane = getView().findViewById(R.id.right_pane);

				final OrderCheckoutPresenter orderPresenter = getOrderPresenter();
				Order order = orderPresenter.getOrder();

				// Right pane buttons

				final List<DialogOptions> optionsList = new ArrayList<>();
				final int rightComponentWidth;
				// Half the center pane's measured width is used as one button column. For example,
				// 800 px gives columns of 400 px, and before layout it is 0.
				final int columnWidth = centerPane.getMeasuredWidth() / 2;

				// Tells the order screen which center screen is active, so it can adapt to it.
				if (o != null) o.setChildFragment((BaseFragment) currentFragment);

				// Cancel is always enabled and returns the center pane to the default screen for
				// the order's state.
				DialogOptions cancel = new DialogOptions(getString(R.string.cancel_button_text),
						null, 0, di -> onCancelClicked(di), true);

				DialogOptions add = null;

				// The Pay/Confirm button exists only when checkout is enabled, otherwise add stays
				// null. Its label is Confirm when the presenter needs confirmation, and it is
				// enabled only if canCheckout(false) is true.
				boolean checkoutButtonEnabled = orderPresenter.isCheckoutEnabled();
				if (checkoutButtonEnabled) {
					add = new DialogOptions(
							getString(orderPresenter.needsConfirmation() ?
									R.string.confirm :
									R.string.pay),
							null, 0, di -> onCheckoutClicked(orderPresenter, di), orderPresenter.canCheckout(false));
				}

				rightComponentWidth = rightPane.getMeasuredWidth();

				// The right pane has not been laid out yet. Returning here exits the whole method,
				// so the bottom action lists are not rebuilt in this call either, whatever
				// populateFloatingButtons says.
				if (rightComponentWidth == 0) {
					return;
				}

				// Because && binds tighter than ||, this reads as: amounts screen not paid by
				// MULTIPLE, or a custom payment screen, or a multiple payment screen. These
				// screens get only the Pay/Confirm button, sized by the right pane and the full
				// center width.
				if (currentFragment instanceof OrderAmountsFragment &&
						orderPresenter.getPaidBy() != PaidByStatus.MULTIPLE ||
						currentFragment instanceof CustomPaymentFragment ||
						currentFragment instanceof MultiplePaymentFragment) {
					if (checkoutButtonEnabled) {
						optionsList.add(add);
					}
					getBaseActivity().addBottomPanelItems(optionsList, rightComponentWidth,
							centerPane.getMeasuredWidth());
				} else {
					// An amounts screen paid by MULTIPLE gets Cancel plus Add, and Add is enabled
					// only while another payment can be added.
					if (currentFragment instanceof OrderAmountsFragment &&
							orderPresenter.getPaidBy() == PaidByStatus.MULTIPLE) {
						optionsList.add(cancel);
						optionsList.add(
								new DialogOptions(getString(R.string.add), null, 0,
										di -> onAddPaymentClicked(orderPresenter, di), orderPresenter.canAddPayment()));
						getBaseActivity().addBottomPanelItems(optionsList,
								rightComponentWidth, columnWidth);

					} else if (currentFragment instanceof OrderPointsFragment) {
						// When checkout is enabled, Cancel and Apply split the space. When it is
						// not, Cancel alone takes both widths: a 300 px right pane and a 400 px
						// column give 700.
						optionsList.add(cancel);
						if (checkoutButtonEnabled) {
							optionsList.add(new DialogOptions(getString(R.string.apply), null,
									0, di -> onApplyPointsClicked(orderPresenter, di), orderPresenter.canApplyPoints()));
							getBaseActivity().addBottomPanelItems(optionsList,
									rightComponentWidth, columnWidth);
						} else {
							getBaseActivity().addBottomPanelItems(optionsList,
									rightComponentWidth + columnWidth, columnWidth);
						}
					} else if (currentFragment instanceof FindCustomerFragment ||
							currentFragment instanceof CustomerFragment) {
						// Center pane buttons
						if (orderPresenter.hasCustomerResults()) {
							final Customer customer = order.customer;


							List<DialogOptions> optionList = new ArrayList<>();

							// Reselect replaces Select only when the details screen shows the
							// customer already on the order. The ids are compared with equals.
							if (currentFragment instanceof CustomerFragment &&
									customer != null &&
									((CustomerFragment) currentFragment).getCustomerId().equals(customer.customerId)) {
								optionList.add(cancel);
								optionList.add(new DialogOptions(
										getString(R.string.reselect), null, 0,
										di -> onReselectClicked(di), true));
								addCustomerPanelItems(order, optionList, add, rightComponentWidth, columnWidth);
							} else {
								optionList.add(cancel);
								// Select is enabled only on a customer details screen. On the
								// search list it is shown but disabled, and its handler ignores
								// other screen types.
								optionList.add(new DialogOptions(getString(R.string.select), null, 0, di -> onSelectCustomerClicked(currentFragment, di),
										currentFragment instanceof CustomerFragment));


								addCustomerPanelItems(order, optionList, add, rightComponentWidth, columnWidth);
							}
						} else {
							// no customer found, however need to have the cancel option
							optionsList.add(cancel);
							getBaseActivity().addBottomPanelItems(optionsList,
									rightComponentWidth + columnWidth, columnWidth);
						}
					} else if (currentFragment instanceof FindCustomerAddressFragment) {
						// The address screen shows only Pay/Confirm, and only once the order has
						// an address. Void then moves to the bottom left list.
						if (orderPresenter.hasAddress() && add != null) {
							optionsList.add(add);
						}
						getBaseActivity().addBottomPanelItems(optionsList, 0, rightComponentWidth);
						voidInRightPanel = false;
					} else {
						// Any other center screen gets an empty row, which clears the previous
						// screen's buttons.
						getBaseActivity().addBottomPanelItems(optionsList, 0, 0);
					}
				}

			}

			if (populateFloatingButtons) {

				// Bottom buttons

				List<DialogOptions> bottomLeftOptions = new ArrayList<>(3);

				// Delivery orders that still need confirmation get Pay and Update as the first
				// left-hand actions.
				if (presenter.needsConfirmation() && presenter.getOrder().isDelivery()) {
					bottomLeftOptions.add(new DialogOptions(getString(R.string.pay), null, R
							.drawable.ic_checkout_bp, this::onPayClicked));
					bottomLeftOptions.add(new DialogOptions(getString(R.string.update), null, R
							.drawable.ic_reload_bp, this::onUpdateClicked));

				}
				final OrderCheckoutPresenter orderPresenter = getOrderPresenter();

				boolean isOrderPaid = orderPresenter.isPaid();
				boolean isOrderRefunded = orderPresenter.isRefunded();

				// Refund is allowed when the order is paid and refunds are not locked, or when it
				// is already refunded. A paid and locked order gets no refund. A refunded and
				// locked order still does.
				boolean isRefundEnabled = false;
				if (isOrderPaid && !orderPresenter.isRefundLocked()) {
					isRefundEnabled = true;
				} else {
					if (isOrderRefunded) {
						isRefundEnabled = true;
					}
				}

				if (isRefundEnabled) {
					// When refunds are restricted, the option appears only if the presenter also
					// allows a refund.
					if (orderPresenter.isRefundRestricted()) {
						if (orderPresenter.canRefund()) {
							addRefundOption(bottomLeftOptions, orderPresenter);
						}
					} else {
						addRefundOption(bottomLeftOptions, orderPresenter);
					}
				}

				// The print button's badge uses printPreorderCount when it is set and the order is
				// not closed. A closed order or a missing count shows 0.
				bottomLeftOptions.add(new DialogOptions(getString(R.string.print), null, R.drawable.ic_print_bp, (di) -> onPrintClicked(orderPresenter, di),
						orderPresenter.getOrder().printPreorderCount != null && !orderPresenter.getOrder().isClosed() ? orderPresenter.getOrder().printPreorderCount : 0));
				if (!AppSettings.isKitchenPrintHiddenInOrderMaker()) {
					bottomLeftOptions.add(new DialogOptions(getString(R.string.kitchen), null, R.drawable.ic_print_bp, (di -> onKitchenPrintClicked(orderPresenter, di))));
				}


				// Send is built every time but is added below only for paid or refunded orders.
				DialogOptions send = new DialogOptions(getString(R.string.send), null, R.drawable
						.ic_send_bp, (d) -> onSendClicked(orderPresenter, d));
				List<DialogOptions> bottomRightOptions = new ArrayList<>();

				// Split by seat sits on the left for paid orders and on the right otherwise.
				if (presenter.getOrder() != null &&
						presenter.getOrder().canSplitBySeat()) {
					DialogOptions splitBySeats = new DialogOptions(getString(R.string.split_by_seat),
							null, R.drawable.ic_by_seats_24_bp, this::onSplitBySeatClicked);
					if (isOrderPaid) {
						bottomLeftOptions.add(splitBySeats);
					} else {
						bottomRightOptions.add(splitBySeats);
					}
				}

				if (!isOrderPaid) {
					// void button available only on an unpaid order
					DialogOptions dialogOptions = new DialogOptions(getString(R.string.str_void),
							null, R.drawable.ic_void_bp,
							(di) -> onVoidClicked(orderPresenter, di));

					// voidInRightPanel is false only when the address screen is in the center
					// pane.
					if (voidInRightPanel) {
						bottomRightOptions.add(dialogOptions);
					} else {
						bottomLeftOptions.add(dialogOptions);
					}
				}
				if (presenter.canConfirm()) {
					DialogOptions confirm = new DialogOptions(getString(R.string.confirm), null,
							R.drawable.ic_done_bp, this::onConfirmClicked);
					if (isOrderPaid) {
						bottomLeftOptions.add(confirm);
					} else {
						bottomRightOptions.add(confirm);
					}
				}

				// Send joins the right list unless that list is empty, in which case it goes left.
				// For example, a paid order with no seat split and no confirm has an empty right
				// list, because void is skipped once paid, so Send goes left.
				if (presenter.getOrder().isPaidOrRefunded()) {
					if (bottomRightOptions.isEmpty()) {
						bottomLeftOptions.add(send);
					} else {
						bottomRightOptions.add(send);
					}
				}

				// Both lists are replaced on every rebuild, so an action that no longer applies
				// disappears.
				getBaseActivity().setBottomPanelItems(bottomLeftOptions, true);
				getBaseActivity().setBottomPanelItems(bottomRightOptions, false);

			}
		}
	}

	/**
	 * Only the center pane is refilled with its default screen. The receipt and the order summary
	 * stay as they are.
	 */
	private void onCancelClicked(DialogInterface d) {
		buildPanes(false, true, false);
	}

	/**
	 * The static handlers act on the presenter captured when the buttons were built, not on the
	 * field at click time.
	 */
	private static void onCheckoutClicked(OrderCheckoutPresenter orderPresenter, DialogInterface d) {
		orderPresenter.checkout();
	}

	private static void onAddPaymentClicked(OrderCheckoutPresenter orderPresenter, DialogInterface d) {
		orderPresenter.addPayment();
	}

	private static void onApplyPointsClicked(OrderCheckoutPresenter orderPresenter, DialogInterface d) {
		orderPresenter.applyPoints();
	}

	private void onReselectClicked(DialogInterface di) {
		showFindCustomer();
	}

	private static void onSelectCustomerClicked(Fragment currentFragment, DialogInterface di) {
		if (currentFragment instanceof CustomerFragment) {
			((CustomerFragment) currentFragment).performAction();
		}
	}

	private void onPayClicked(DialogInterface d) {
		presenter.payDelivery();
	}

	private void onUpdateClicked(DialogInterface d) {
		presenter.updateDelivery();
	}

	private static void onPrintClicked(OrderCheckoutPresenter orderPresenter, DialogInterface d) {
		orderPresenter.printOrder();
	}

	private static void onKitchenPrintClicked(OrderCheckoutPresenter orderPresenter, DialogInterface di) {
		// The kitchen ticket goes straight to the session's print module and does not pass through
		// the presenter.
		PosAccount.getSession().getPrintModule().printKitchenTicket(orderPresenter.getOrder());
	}

	private static void onSendClicked(OrderCheckoutPresenter orderPresenter, DialogInterface di) {
		orderPresenter.sendOrder();
	}

	private void onSplitBySeatClicked(DialogInterface d) {
		presenter.splitBySeat();
	}

	private void onVoidClicked(OrderCheckoutPresenter orderPresenter, DialogInterface d) {
		// Voiding runs only after the user confirms, and the confirmation dialog is handed to
		// processDialog.
		processDialog(DialogHelper.showConfirmDialogById(getActivity(), R.string.void_order_question, orderPresenter::voidOrder, null));
	}

	private void onConfirmClicked(DialogInterface d) {
		presenter.confirmOrder();
	}

	/**
	 * Callers in this class pass the bottom left list, despite the parameter name.
	 */
	private void addRefundOption(List<DialogOptions> bottomRightOptions, OrderCheckoutPresenter orderPresenter) {
		bottomRightOptions.add(new DialogOptions(getString(R.string.refund), null,
				R.drawable.ic_status_refund_white_24, di -> onRefundClicked(orderPresenter, di)));
	}

	private void onRefundClicked(OrderCheckoutPresenter orderPresenter, DialogInterface di) {
		// The text the user enters in the reason dialog is passed to refund as the refund reason.
		processDialog(AlertDialogHelper.showReasonDialog(getActivity(), R.string.refund_order_question,
				s -> refund(orderPresenter, s), null));
	}

	private void refund(OrderCheckoutPresenter orderPresenter, String s) {
		// A closed order with more than one tender asks which tender to refund. Any other case
		// refunds with a null tender. For example, a closed order with 2 tenders opens the picker,
		// while 1 tender or an open order refunds directly. isEmpty is checked before size is
		// read.
		if (!Utilities.isEmpty(orderPresenter.getReceipt().tenders)
				&& orderPresenter.getReceipt().tenders.size() > 1 &&
				orderPresenter.getOrder().isClosed()) {
			new OrderRefundTransactionDialogShower(this,
					orderPresenter.getOrder(),
					orderPresenter.getReceipts(),
					t -> refundTender(orderPresenter, s, t)).show();
		} else {
			// The cast picks the refund overload that takes a ReceiptTender.
			orderPresenter.refund(s, (RestaurantOrderReceipt.ReceiptTender) null);
		}
	}

	private static void refundTender(OrderCheckoutPresenter orderPresenter, String s, RestaurantOrderReceipt.ReceiptTender t) {
		orderPresenter.refund(s, t);
	}

	private void addCustomerPanelItems(Order order, List<DialogOptions> optionList, DialogOptions add, int rightComponentWidth, int columnWidth) {
		// A delivery order with Pay/Confirm available adds it as a third button and uses the
		// four-width layout. Otherwise the options use the two-width layout of right pane and
		// column.
		if (order.type == OrderType.DELIVERY && add != null) {
			optionList.add(add);
			getBaseActivity().addBottomPanelItems(optionList, 0, columnWidth, columnWidth, rightComponentWidth);
		} else {
			getBaseActivity().addBottomPanelItems(optionList, rightComponentWidth, columnWidth);
		}
	}

	// Payment processing dialog

	@Override public void showPaymentProcessingDialog() {
		// OK clears the reference and unlocks checkout. Cancelling by back press also unlocks
		// checkout but keeps the reference.
		paymentDialog = new DialogHelper.Builder(getActivity())
				.setTitle(R.string.payment_processing)
				.setMessage(R.string.notification_payment_has_been_sent)
				.setPositiveButton(R.string.ok_button_text,
						(di, i) -> onPaymentDialogOk(di, i))
				.setOnCancelListener(this::onPaymentDialogCancelled).create();
		processDialog(paymentDialog);
		paymentDialog.show();
	}

	private void onPaymentDialogOk(DialogInterface d, int b) {
		paymentDialog = null;
		unlockCheckout();
	}

	private void onPaymentDialogCancelled(DialogInterface d) {
		unlockCheckout();
	}

	@Override public void dismissPaymentProcessingDialog() {
		// isShowing prevents dismissing a dialog that was already closed by OK or cancel.
		if (paymentDialog != null && paymentDialog.isShowing()) {
			paymentDialog.dismiss();
		}
	}

	// Fragment routing methods

	@Override public void onReceiptChanged() {
		// Unlike findReceiptFragment, these lookups have no tablet check and cast by tag directly,
		// so a match is also refreshed on phones.
		OrderReceiptFragment receiptFragment = (OrderReceiptFragment) findChildFragment("OrderReceiptFragment");
		if (receiptFragment != null) {
			receiptFragment.refreshAdapter();
		}
		OrderFragment orderFragment = (OrderFragment) findChildFragment("OrderFragment");
		if (orderFragment != null) {
			orderFragment.onDataRefresh();
		}
	}


	/**
	 * On phones the stack is cleared, so the customer search becomes the new root screen rather
	 * than a pushed one.
	 */
	@Override public void showFindCustomer() {
		FindCustomerFragment fragment = FindCustomerFragment.newInstance();

		if (DeviceUtils.isTablet()) {
			replaceFragment(null, fragment, R.id.center_pane, false, true);
			updatePanelButtons(true, true);
		} else {
			clearFragments();
			showFragment(fragment);
		}
	}

	@Override public void showOrderIdDialog() {
		// Prefills the order id dialog with the current order's id.
		new OrderIdDialogShower(this).setOrderId(getOrderPresenter().getOrder().orderId).show();
	}

	@Override public void loadStores(StoreListener listener) {
		// Store loading is handed to a new StoreSelectionPresenter that reports to the given
		// listener.
		new StoreSelectionPresenter(listener, this).loadStores();
	}

	@Override public void selectDeliveryZone(Store store,
							DeliveryZoneDialogShower.DeliveryZoneSelectionListener callback) {
		new DeliveryZoneDialogShower(callback,
				getCurrentFragment(),
				store).show();
	}

	/**
	 * The buttons are created with empty listeners and rewired after show, because
	 * AlertDialog.getButton returns null before the dialog is shown. Only the cancel button
	 * dismisses the dialog itself.
	 */
	@Override public void showVerificationDialog(String message,
							Action0 retryCallback,
							Action0 identityVerificationStarted) {
		AlertDialog dialog =
				new DialogHelper.Builder(getContext())
						.setTitle(R.string.info)
						.setMessage(message)
						.setCancelable(false)
						.setNegativeButton(R.string.try_again,
								(dialog1, which) -> { })
						.setNeutralButton(R.string.cancel_button_text, (dialog1, which) -> { })
						.setPositiveButton(R.string.start_identity_verification,
								(dialog1, which) -> { })
						.create();
		dialog.setOnDismissListener(this::onErrorDialogDismissed);
		dialog.setOnCancelListener(this::onErrorDialogCancelled);
		dialog.show();
		// Button clicks are handled here so that try again does not dismiss the dialog
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
				(e) -> onErrorDialogCancelClicked(dialog, e));
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				(e) -> onRetryClicked(retryCallback, e));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				(e) -> onStartVerificationClicked(identityVerificationStarted, e));
		// The dialog is stored only after show, so the two verification updaters below can reach
		// it.
		errorDialog = dialog;
	}

	private void onErrorDialogDismissed(DialogInterface d) {
		errorDialog = null;
	}

	private void onErrorDialogCancelled(DialogInterface d) {
		errorDialog = null;
	}

	private void onErrorDialogCancelClicked(AlertDialog dialog, View e) {
		errorDialog = null;
		dialog.dismiss();
	}

	private static void onRetryClicked(Action0 retryCallback, View e) {
		retryCallback.call();
	}

	private static void onStartVerificationClicked(Action0 identityVerificationStarted, View e) {
		identityVerificationStarted.call();
	}

	@Override public void setVerificationMessage(String message) {
		// The call does nothing when the view is gone or the dialog has already closed.
		if (!hasView() || errorDialog == null) {
			return;
		}
		errorDialog.setMessage(message);
	}

	@Override public void dismissVerificationDialog() {
		if (!hasView() || errorDialog == null) {
			return;
		}
		errorDialog.dismiss();
	}

	/**
	 * This fragment is never shown in dialog mode.
	 */
	@Override public boolean isDialogMode() {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results return to the presenter after the base class handles them, including the ones
		// meant for child screens.
		super.onActivityResult(requestCode, resultCode, data);
		presenter.onActivityResult(requestCode, resultCode, data);
	}

	@Override public void askPartySize(SingleSubscriber<? super Object> s,
							AddToDeliveryRequest request) {

		// The dialog completes the given subscriber with the party size the user enters.
		new PartySizeDialogShower(this, s, request).show();
	}

	@Override public void askChangeFrom(SingleSubscriber<? super Object> s, AddToDeliveryRequest request) {
		// The change-from dialog starts from the presenter's current balance due.
		new ChangeFromDialogShower(this, s, request, getOrderPresenter().getBalanceDue()).show();
	}

	@Override public boolean isPointsScreenShown() {
		// Always false on phones, where the points screen is a dialog and not a center pane.
		return DeviceUtils.isTablet() && getCurrentFragment() instanceof OrderPointsFragment;
	}

	@Override public void ensureAmountsShown() {
		// Does nothing on phones. On tablets a new amounts screen is installed only when one is
		// not already in the center pane.
		if (DeviceUtils.isTablet()) {
			Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.center_pane);
			if (currentFragment == null ||
					!(currentFragment instanceof OrderAmountsFragment)) {
				showAmountsPane();
			}
		}
	}

	@Override public void showCustomPayment() {
		// Passes false here, while selectCustomPaymentTender passes true. On phones the screen
		// opens as a dialog with this fragment as target.
		BaseFragment fragment = CustomPaymentFragment.newInstance(false);
		if (DeviceUtils.isTablet()) {
			showInCenterPane(fragment);
			updatePanelButtons(true, true);
		} else {
			fragment.setTargetFragment(this, 78787);
			fragment.show(getFragmentManager(), fragment.getLogTag());
		}
	}

	/**
	 * Shows the tender picker as a dialog on every device as soon as it is called. The returned
	 * Single registers its observer only when subscribed, then resolves on TENDER_SELECTED or
	 * fails on TENDER_CANCELLED. The Ref lets the unsubscribe action be built before the observer
	 * exists.
	 */
	@Override public Single<Tender> selectCustomPaymentTender() {
		BaseFragment fragment = CustomPaymentFragment.newInstance(true);
		fragment.setTargetFragment(this, 78787);
		fragment.show(getFragmentManager(), fragment.getLogTag());

		final ObserversManager observers = getObserversManager();
		Ref<NotificationCenter.Observer> observer = new Ref<>(null);
		final Action0 unsubscribe = () -> unregisterTenderObserver(observers, observer);

		// doOnEach removes the observer after the first result or error, and doOnUnsubscribe
		// removes it if the caller stops waiting first.
		return Single.<Tender>create(s ->
				registerTenderObserver(observer, observers, s))
				.doOnEach((e) -> unsubscribeOnEvent(unsubscribe, e)).doOnUnsubscribe(unsubscribe);
	}

	private static void unregisterTenderObserver(ObserversManager observers, Ref<NotificationCenter.Observer> reference) {
		// Observer removal is posted to the UI thread.
		ThreadUtils.runOnUiThread(() -> removeTenderObserver(observers, reference));
	}

	private static void removeTenderObserver(ObserversManager observers, Ref<NotificationCenter.Observer> reference) {
		// The observer is removed from both notification ids it was registered for.
		observers.unregister(reference.value, NotificationCenter.TENDER_SELECTED);
		observers.unregister(reference.value, NotificationCenter.TENDER_CANCELLED);
	}

	private static void registerTenderObserver(Ref<NotificationCenter.Observer> observer, ObserversManager observers, SingleSubscriber s) {
		observer.value = (id, data) -> onTenderNotification(s, id, data);
		observers.register(observer.value, NotificationCenter.TENDER_SELECTED,
				NotificationCenter.TENDER_CANCELLED);
	}

	/**
	 * TENDER_SELECTED succeeds with the Tender in data[0]. TENDER_CANCELLED fails with
	 * USER_CANCELS_OPERATION. Any other id fails with a generic PosFailThrowable.
	 */
	private static void onTenderNotification(SingleSubscriber s, int id, Object[] data) {
		if (id == NotificationCenter.TENDER_SELECTED) {
			s.onSuccess((Tender) data[0]);
		} else if (id == NotificationCenter.TENDER_CANCELLED) {
			s.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION));
		} else {
			s.onError(new PosFailThrowable("Got unknown notification in selectCustomPaymentTender"));
		}
	}

	/**
	 * The notification's kind is ignored, so success and error both unregister.
	 */
	private static void unsubscribeOnEvent(Action0 unsubscribe, Notification e) {
		unsubscribe.call();
	}

	@Override public void enterAmount(Action1<BigDecimal> callback) {
		// The amount dialog passes the entered value to the callback.
		new AmountDialogShower(this, callback,
				getOrderPresenter()).show();
	}

	@Override public void showCodeInput() {
		// The scanner passes each scanned string to verifyCode. The resulting Single parses the
		// code and then loads the restaurant.
		new ScanCodeDialogShower(this, false, this::verifyCode).start();
	}

	private Single verifyCode(String clover) {
		// fromCallable turns a parse exception into an onError instead of a thrown exception, and
		// the parsed id is then passed on to loadRestaurant.
		return Single.fromCallable(() -> parseCode(clover)).flatMap(this::loadRestaurant);
	}

	private static String parseCode(String clover) throws Exception {
		return CodeParser.parse(clover);
	}

	private Single loadRestaurant(String restaurantId) {
		// The loaded restaurant is discarded and the Single signals plain true on success.
		return presenter.loadRestaurant(restaurantId).map((s) -> true);
	}

	@Override public void showMultiplePayment() {
		// Both branches avoid stacking a second multiple payment screen on top of one that is
		// already current.
		if (DeviceUtils.isTablet()) {
			Fragment currentFragment = getChildFragmentManager().findFragmentById(R.id.center_pane);
			if (currentFragment == null ||
					!(currentFragment instanceof MultiplePaymentFragment)) {
				showMultiplePaymentPane();
			}
		} else {
			Fragment currentFragment = getCurrentFragment();
			if (!(currentFragment instanceof MultiplePaymentFragment)) {
				pushFragment(MultiplePaymentFragment.newInstance());
			}
		}
	}

	@Override public void onTenderTypeSelected(TenderType tenderType) {
		// The tender type argument is not read. A new amounts screen is shown, and on tablets the
		// panel buttons are not rebuilt here.
		BaseFragment fragment = OrderAmountsFragment.newInstance();

		if (DeviceUtils.isTablet()) {
			showInCenterPane(fragment);
		} else {
			pushFragment(fragment);
		}
	}

	@Override public void resetCheckoutState() {
		checkoutState = STATE_ALL_EDITABLE;
	}

	@Override public void showConfirm(int titleResourceId, Action0 callback) {
		// The confirmation dialog calls the callback on accept and has no decline handler.
		DialogHelper.showConfirmDialogById(getContext(),
				titleResourceId, callback, null);
	}

	@Override public void showConfirm(String title, Action0 callback,
							  DialogInterface.OnClickListener decline) {
		DialogHelper.showConfirmDialog(getContext(), title,
				callback, decline);
	}

	@Override public void showTableSelection(boolean preCard) {
		// Opens the floorplan as a table selection dialog, forwarding preCard.
		BaseFragment fragment = ActiveOrdersFloorplanFragment.newInstance(ActiveOrdersFloorplanFragment.ActiveOrdersMode.DIALOG_SELECT,
				preCard, null, true, false);
		fragment.show(getFragmentManager(), fragment.getLogTag());
	}

	@Override public Single<String> requestInput() {
		// Completes when InputDialogShower delivers the text to the subscriber.
		return Single.create(this::showInputDialog);
	}

	private void showInputDialog(SingleSubscriber s) {
		new InputDialogShower(this, s).show();
	}

	@Override public void editAddress(CustomerAddress deliveryAddress) {
		// The address dialog is tied to the order's store and customer, and its completion
		// callback does nothing here.
		AddAddressFragment.showAddressDialog(deliveryAddress,
				this, presenter.getOrder().storeId,
				presenter.getOrder().customer, address -> { });
	}

	@Override public void editCustomer(String prefill) {
		// The host supplies this fragment and the prefill text. Saving goes through the presenter,
		// and the subscription is handed to addSub.
		new EditCustomerDialogShower(new EditCustomerDialogShower.CustomerDialogHost() {
			@Override public BaseFragment getFragment() {
				return OrderCheckoutFragment.this;
			}

			@Override public String getPrefillText() {
				return prefill;
			}

			@Override public void onCustomerSaved(Customer customer) {
				addSub(presenter.saveCustomer(customer).subscribe(s -> onSaved(s), e -> onSaveFailed(e)));
			}

			private static void onSaveFailed(Throwable e) {
				// Failures are logged and then passed to the global error handler. A successful
				// save needs no extra step here.
				AppLogger.logException(e);
				ErrorHandler.handle(e);
			}

			private static void onSaved(Object s) {
			}
		}).show();
	}


	@Override public void openCheckout() {
		// While the order is still loading only a toast is shown. Otherwise a new checkout is
		// started for the same order with the flags given here.
		Order order = presenter.getOrder();
		if (order == null) {
			Toaster.show(R.string.loading);
			return;
		}
		IntentHelper.startOrderCheckout(getActivity(), order, false, true,
				true, null);
	}

	@Override public void showOptions(List<DialogOptions> options, int titleResId) {
		// Shows the options as a full list dialog with the given title.
		AlertDialogHelper.showListDialogFull(options, getActivity(), getString(titleResId),
				true, null,
				false, true, false, false);
	}

	@Override public Single<Boolean> askConfirmation() {
		// The dialog must be answered within one minute, timed on the main thread. Any error,
		// including that timeout, dismisses the dialog if the shower has put it in the Ref.
		Ref<Dialog> dialog = new Ref<>();
		return Single.<Boolean>create(s -> showConfirmationDialog(dialog, s)).timeout(1L, TimeUnit.MINUTES, AndroidSchedulers.mainThread()).doOnError((e) -> dismissConfirmationDialog(dialog, e));
	}

	private void showConfirmationDialog(Ref<Dialog> dialog, SingleSubscriber s) {
		FragmentActivity activity = getActivity();
		// A detached fragment fails the Single at once instead of trying to show a dialog without
		// an activity.
		if (activity == null) {
			s.onError(new PosFailThrowable("Dead fragment"));
			return;
		}
		new ConfirmationDialogShower(activity, s, dialog).show();
	}

	private static void dismissConfirmationDialog(Ref<Dialog> dialog, Throwable e) {
		// Errors while dismissing are logged and not passed on, so the caller still gets the
		// original error.
		try {
			Dialog d = dialog.value;
			if (d != null && d.isShowing()) {
				d.dismiss();
			}
		} catch (Exception e2) {
			AppLogger.logException(e2);
		}
	}

	@Override public Single<Object> showOrderSelection() {
		// The selection dialog completes the subscriber with the user's choice.
		return Single.create(this::showOrderSelectionDialog);
	}

	private void showOrderSelectionDialog(SingleSubscriber s) {
		new OrderSelectionDialogShower(this, s, presenter).show();
	}

	@Override public void showOrderActions() {
		new OrderActionsDialogShower(this, presenter).show();
	}

	@Override public void editPromoCode() {
		// add starts true. If the order already has a promo code, a chooser offers add or remove,
		// and remove sets add to false before the same entry dialog opens. For example, removing
		// with input X calls setFlag("X", false).
		Ref<Boolean> add = new Ref<>(true);
		Runnable apply = () -> showPromoCodeDialog(add);

		if (presenter.hasPromoCode()) {
			List<DialogOptions> dialogOptions = new ArrayList<>();
			dialogOptions.add(new DialogOptions(getString(R.string.add_promo_code), null, 0,
					di -> onAddPromoCodeClicked(apply, di)));
			dialogOptions.add(new DialogOptions(getString(R.string.remove_promo_code), null, 0,
					di -> onRemovePromoCodeClicked(add, apply, di)));
			AlertDialogHelper.showListDialog(dialogOptions, getActivity(), null, true, null, false, false);
		} else {
			apply.run();
		}
	}

	private void showPromoCodeDialog(Ref<Boolean> add) {
		new EditTextDialogShower(getBaseActivity(), this, false,
				new EditTextDialogDelegate() {
					@Override public String getTitle() {
						return getString(R.string.enter_promo_code);
					}

					@Override public String getInitialText() {
						return "";
					}

					@Override public void onFinish(String input) {
						// An empty entry changes nothing and is not sent to the presenter.
						if (input.isEmpty()) {
							return;
						}
						presenter.setFlag(input, add.value);
					}

					@Override public boolean disableAutoCorrect() {
						return true;
					}
				}).show();
	}

	private static void onAddPromoCodeClicked(Runnable apply, DialogInterface di) {
		apply.run();
	}

	private static void onRemovePromoCodeClicked(Ref<Boolean> add, Runnable apply, DialogInterface di) {
		add.value = false;
		apply.run();
	}

	// Internal routing

	private void showMultiplePaymentPane() {
		// Same as the amounts helper but for the multiple payment screen, which callers install
		// only on tablets.
		showInCenterPane(MultiplePaymentFragment.newInstance());
	}

	@Override public void startHardwarePayment(Order order, RestaurantOrderReceipt receipt) {
		// Without a hardware payment integration the attempt is only logged, and the user gets no
		// message from here.
		if (HardwarePayments.isSet()) {
			HardwarePayments.get().pay(order,
					receipt, getActivity());
		} else {
			AppLogger.logException(new PosFailThrowable("Hardware Payment Integration not set"));
		}
	}

	@Override public void startHardwarePayment(Order order, RestaurantOrderReceipt receipt, String txSrcId) {
		if (HardwarePayments.isSet()) {
			HardwarePayments.get().pay(order, receipt, getActivity(), txSrcId);
		} else {
			AppLogger.logException(new PosFailThrowable("Hardware Payment Integration not set"));
		}
	}

	@Override @Nullable public BaseFragment getCurrentFragment() {
		// On tablets the current screen is whatever sits in center_pane. Any exception, such as a
		// center fragment that is not a BaseFragment, is logged and null is returned.
		try {
			if (DeviceUtils.isTablet()) {
				return (BaseFragment) getChildFragmentManager().findFragmentById(R.id.center_pane);
			} else {
				return super.getCurrentFragment();
			}
		} catch (Exception e) {
			AppLogger.logException(e);
			return null;
		}
	}

	@Override public void showCustomer() {
		Order order = getOrderPresenter().getOrder();
		BaseFragment fragment;
		// navigate to find customer or customer fragment
		boolean singlePaneLayout = DeviceUtils.isTablet();

		// Without a customer the search screen opens; with one, the details screen opens for that
		// customer.
		if (order.customer == null) {
			fragment = FindCustomerFragment.newInstance();
		} else {
			fragment = CustomerFragment.newInstance(order.customer,
					true, getArguments().getString("EXTRA_CUSTOMER"), 0);
		}
		if (singlePaneLayout) {
			FragmentManager f = getChildFragmentManager();
			// On tablets the screen is not replaced when a fragment with its tag is already
			// present, but the buttons are rebuilt either way.
			if (f.findFragmentByTag(fragment.getLogTag()) == null) {
				replaceFragment(f, fragment, R.id.center_pane, false,
						true);
			}
			updatePanelButtons(true, true);
		} else {
			pushFragment(fragment);
		}
	}

	@Override public void showCustomerDetails(Customer customer) {
		// Same routing as showCustomer, but passes false where showCustomer passes true, and never
		// checks whether the screen is already shown.
		CustomerFragment fragment = CustomerFragment.newInstance(customer,
				false, getArguments().getString("EXTRA_CUSTOMER"), 0);
		if (DeviceUtils.isTablet()) {
			replaceFragment(null, fragment, R.id.center_pane, false,
					true);
			updatePanelButtons(true, true);
		} else {
			pushFragment(fragment);
		}
	}

	@Override public void backToCheckout() {
		if (DeviceUtils.isTablet()) {
			buildPanes(false, true, false);
		} else {
			// On phones every pushed screen is popped, which leaves the root order screen.
			getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	private void showAmountsPane() {
		replaceFragment(null, OrderAmountsFragment.newInstance(), R.id.center_pane,
				false, true);
	}

	@Override public OrderCheckoutPresenter getOrderPresenter() {
		return presenter;
	}

	/**
	 * Errors are reported on the current screen when there is one, otherwise on the activity.
	 */
	@Override public void handleError(Throwable console) {
		BaseFragment fragment = getCurrentFragment();
		if (fragment != null) {
			ErrorHandler.handle(console, fragment,
					true);
		} else {
			ErrorHandler.handle(console, getActivity());
		}
	}

	@Override public void lockCheckout() {
		// Puts both tablet payment screens into loading and posts CHECKOUT_LOCKED. unlockCheckout
		// reverses each step.
		checkoutState = STATE_REFUNDED;
		OrderAmountsFragment amountsFragment = findAmountsFragment();
		if (amountsFragment != null) {
			amountsFragment.showLoading();
		}
		OrderPaidActionsFragment paidActionsFragment = findPaidActionsFragment();
		if (paidActionsFragment != null) {
			paidActionsFragment.showLoading();
		}
		NotificationCenter.getInstance().post(NotificationCenter.CHECKOUT_LOCKED, this);
	}

	@Override public void unlockCheckout() {
		checkoutState = STATE_ALL_EDITABLE;
		OrderAmountsFragment amountsFragment = findAmountsFragment();
		if (amountsFragment != null) {
			// The amounts screen shows content again only if the order is still unpaid.
			amountsFragment.showContentIfUnpaid();
		}
		OrderPaidActionsFragment paidActionsFragment = findPaidActionsFragment();
		if (paidActionsFragment != null) {
			paidActionsFragment.showContent();
		}
		NotificationCenter.getInstance().post(NotificationCenter.CHECKOUT_UNLOCKED, this);
	}

	@Override public String getLogTag() {
		return "OrderCheckoutGodFragment";
	}

	/**
	 * Tablets queue all three panes. Phones start the stack with the order screen as root.
	 */
	@Override public void initPanes() {
		if (DeviceUtils.isTablet()) {
			buildPanes(true, true, true);
		} else {
			showRootFragment(OrderFragment.newInstance(), false);
		}
	}

	/**
	 * resetTree puts the receipt in left_pane, createLeftPane fills center_pane, and
	 * createCenterPane puts the order summary in right_pane. A receipt-only order gets the receipt
	 * in center_pane and skips left_pane and the screen choice.
	 */
	private void buildPanes(boolean resetTree, boolean createLeftPane, boolean createCenterPane) {
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		final OrderCheckoutPresenter orderPresenter = getOrderPresenter();
		Order order = orderPresenter.getOrder();
		if (orderPresenter.isReceiptOnly()) {
			if (createLeftPane) {
				transaction.replace(R.id.center_pane, OrderReceiptFragment.newInstance(),
						"OrderReceiptFragment");
			}
		} else {
			if (resetTree) {
				transaction.replace(R.id.left_pane, OrderReceiptFragment.newInstance(),
						"OrderReceiptFragment");
			}
			if (createLeftPane) {
				BaseFragment fragment;
				// The center screen is chosen in this order: paid, then delivery without details,
				// then MULTIPLE, then amounts. For example, an unpaid delivery order with a
				// customer but no delivery details gets the address finder.
				if (orderPresenter.isPaid()) {
					fragment = OrderPaidActionsFragment.newInstance();
				} else if (order.type == OrderType.DELIVERY &&
						!orderPresenter.hasDeliveryDetails()) {
					if (order.customer == null) {
						fragment = FindCustomerFragment.newInstance();
					} else {
						fragment = FindCustomerAddressFragment.newInstance(getOrderPresenter().getOrder().customer, null, 0);
					}
				} else if (orderPresenter.getPaidBy() == PaidByStatus.MULTIPLE) {
					fragment = MultiplePaymentFragment.newInstance();
				} else {
					fragment = OrderAmountsFragment.newInstance();
				}
				transaction.replace(R.id.center_pane, fragment,
						fragment.getLogTag());
			}
		}
		if (createCenterPane) {
			transaction.replace(R.id.right_pane, OrderFragment.newInstance(), "OrderFragment");
		}
		// commitAllowingStateLoss lets the rebuild run after state is saved, at the cost of the
		// change not being kept in that saved state.
		transaction.commitAllowingStateLoss();

		// Initialize floating buttons here
		updatePanelButtons(true, orderPresenter.isReceiptOnly());
	}

	/**
	 * Rebuilds all buttons, then on tablets brings the center pane in line with the order. A
	 * receipt-only order gets the receipt, and a paid or refunded order gets paid actions. An
	 * unpaid order gets its default screen unless amounts or an active custom payment is already
	 * shown.
	 */
	public void onOrderChanged(Order order) {
		updatePanelButtons(true, true);
		if (DeviceUtils.isTablet()) {
			FragmentManager f = getChildFragmentManager();
			if (getOrderPresenter().isReceiptOnly()) {
				if (!(f.findFragmentById(R.id.center_pane) instanceof OrderReceiptFragment)) {
					replaceFragment(f, OrderReceiptFragment.newInstance(), R.id.center_pane,
							false, true);
				}
			} else {
				if (order.isPaidOrRefunded()) {
					if (!(f.findFragmentById(R.id.center_pane) instanceof OrderPaidActionsFragment)) {
						replaceFragment(f, OrderPaidActionsFragment.newInstance(), R.id.center_pane, false, true);
					}
				} else {
					Fragment currentFragment = f.findFragmentById(R.id.center_pane);
					if (!(currentFragment instanceof OrderAmountsFragment) && !isCustomPaymentActive(currentFragment)) {
						buildPanes(false, true, false);
					}
				}
			}
		}
	}

	private boolean isCustomPaymentActive(Fragment currentFragment) {
		// A custom payment screen counts as active only while the order is unpaid and still paid
		// by CUSTOM.
		if (!(currentFragment instanceof CustomPaymentFragment)) {
			return false;
		}
		return !presenter.isPaid() &&
				presenter.getPaidBy() == PaidByStatus.CUSTOM;
	}

	@Override public void showCardOptions(List<DialogData> data) {
		// Each row runs its own callback when tapped, and the dialog is then handed to
		// processDialog.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
		alertDialogBuilder.setAdapter(new CardListAdapter(getActivity(), data),
				(d, which) -> onCardSelected(data, d, which));

		processDialog(DialogHelper.showDialog(alertDialogBuilder.create(),
				getBaseActivity()));
	}

	private static void onCardSelected(List data, DialogInterface d, int idx) {
		((DialogData) data.get(idx)).getCallback().call(d);
		d.dismiss();
	}


	@Override public void updateOrderItems() {
		OrderFragment o = findOrderFragment();
		if (o != null) {
			o.onDataRefresh();
		}
	}

	@Override public void onPaidByChanged(PaidByStatus tenderType) {
		// The order screen is refreshed on every paid-by change, whatever the new value.
		OrderFragment f = findOrderFragment();
		if (f != null) {
			f.onDataRefresh();
		}
		// a custom tender is chosen in the tablet's center pane (the order's change brings back the others)
		if (DeviceUtils.isTablet() && tenderType == PaidByStatus.CUSTOM && !(getCurrentFragment() instanceof CustomPaymentFragment)) showCustomPayment();
	}

	/**
	 * Works on both layouts because the order screen always has the tag OrderFragment. Returns
	 * null once the fragment has detached.
	 */
	@Nullable private OrderFragment findOrderFragment() {
		if (!isAdded()) {
			return null;
		}
		return (OrderFragment) getChildFragmentManager().findFragmentByTag("OrderFragment");
	}

	/**
	 * A screen inside a pane has this fragment as its parent. A dialog shown with this fragment as
	 * target has no parent, so the target is used instead. The cast fails if neither one is this
	 * class.
	 */
	public static OrderCheckoutPresenter getPresenterOf(BaseFragment callbacks) {
		Fragment parentFragment = callbacks.getParentFragment() == null ? callbacks.getTargetFragment() : callbacks.getParentFragment();
		return ((OrderCheckoutFragment) parentFragment).presenter;
	}

	public void updateOrder(Order order) {
		// The new order is passed to the presenter. Pane and button changes follow through the
		// presenter's callbacks, such as onOrderChanged.
		presenter.updateOrder(order);
	}

	public int getCheckoutState() {
		return checkoutState;
	}

	public OrderCheckoutPresenter getPresenter() {
		return presenter;
	}
}
