/*
 * Declares what the order-making screen must show or do when told: progress and empty states, menu
 * categories and items, order and seat refreshes, customer, delivery, checkout and receipt
 * dialogs, errors and toasts. It also carries resource strings, an observation registry and
 * delivery-add callbacks through the three interfaces it extends.
 */
package com.ixtavex.ypos.terminal.store;

import com.ixtavex.ypos.terminal.common.ResourceStrings;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.common.misc.ObservationRegistry;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.sup.CheckoutParams;
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower;
import com.ixtavex.ypos.terminal.order.StoreListener;
import com.ixtavex.ypos.terminal.order.view.DeliveryAddCallbacks;

import java.util.List;

import rx.functions.Action0;
import rx.Subscription;

public interface OrderMakerView extends ResourceStrings, ObservationRegistry, DeliveryAddCallbacks
{
	void showProgress();

	void hideProgress();

	void showEmptyState();

	void showMenu();

	void refreshOrder();

	void showCustomerDialog();

	void showDeliveryZones();

	void refreshSeats();

	void showCheckoutDialog();

	void showPaymentError();

	void clearMenu();

	void notifyDataChanged();

	/**
	 * Search results arrive as a LabeledValue wrapping the matched items, the type that
	 * OrderMakerContract.searchMenuItems emits.
	 */
	void showMenuItems(LabeledValue<List<MenuItem>> results);

	void setCustomer(Customer customer, boolean apply);

	void showCategory(MenuCategory category);

	void showMenuItem(MenuItem menuItem);

	void showReceipt(Order order, CheckoutParams checkoutParams);

	void showItemDetails(OrderItem orderItem);

	void setItemSelected(OrderItem orderItem, boolean selected);

	void showDeliveryZoneDialog(Store store, DeliveryZoneDialogShower.DeliveryZoneSelectionListener deliveryZoneSelectionListener);

	void showOrderEvent(StoreListener listener);

	/**
	 * Takes a MenuItemSelection, which carries the item, its two modifier lists, a quantity and
	 * any override price for the dialog.
	 */
	void showDialogAction(MenuItemSelection menuItemSelection);

	void showError(Throwable error);

	void showCategories(List<MenuCategory> results);

	void runAction(Action0 afterModifierDialogAction);

	void setButtonsEnabled(boolean enabled, boolean isSelected);

	void highlightMenuItem(MenuItem menuItem);

	void removeItemView(OrderItem orderItem);

	void hideMenuItemSelection(MenuItemSelection oldSelection);

	void showAdjustments(List<DialogData> adjustments);

	void showSubscription(Subscription subscription);

	void setLoading(boolean loading);

	void setSeatNumber(int seatNumber);

	void showItemPriceDialog(OrderItem orderItem);

	void showItemNotes(OrderItem orderItem);

	void showItemSplit(OrderItem orderItem);

	void showToastMessage(String text);

	void closeOrderScreen();

	void refreshTotals();

	boolean isOnline();
}
