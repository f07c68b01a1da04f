/*
 * Declares the presenter side of the order-making screen: the operations that views and dialogs
 * call to read and change the current order, its items, seats, categories, notes, customer and
 * store, and to start checkout, printing or saving. It also inherits customer, discount and
 * order-item actions from the three interfaces it extends. Operations that may finish later return
 * an RxJava Single or Observable, while state queries return plain values.
 */
package com.ixtavex.ypos.terminal.store;

import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.core.fixers.MenuRepository;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.GiftCardType;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.DiscountPresenter;
import com.ixtavex.ypos.terminal.order.OrderItemActions;
import com.ixtavex.ypos.terminal.order.checkout.OrderCustomerActions;

import java.math.BigDecimal;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.Single;

public interface OrderMakerContract extends OrderCustomerActions, DiscountPresenter, OrderItemActions
{
	FloorTable getFloorTable();

	boolean isDineIn();

	void clearCustomer2();

	Customer getCustomer();

	void showCheckout();

	void closeOrder();

	void printOrder();

	Store getStore();

	void refreshOrderView();

	boolean isOrderSaved();

	/**
	 * Returns the save as a Single for the caller to subscribe to or combine; saveOrder also takes
	 * a force flag and the order to save.
	 */
	Single<?> createSaveObservable();

	void resetOrder();

	void notifyOrderChanged();

	boolean isTakeaway();

	boolean isDelivery();

	boolean isSplitBill();

	/**
	 * SeatTransferDialog copies this list before it filters it, so that dialog never changes the
	 * list returned here.
	 */
	List<Seat> getSeats();

	void resetSeatSelection();

	void showSeatPicker();

	int getSeatCount();

	boolean isOrderEmpty();

	List<OrderItem> getOrderItems();

	boolean isPriceEditable();

	MenuCategory getSelectedCategory();

	OrderType getOrderType();

	String getOrderNote();

	Seat getSeatByNumber(int seatNumber);

	/**
	 * Reports its result as a Single<Boolean>, while addMenuItem returns nothing.
	 */
	Single<Boolean> addItemWithQuantity(MenuItem menuItem, int quantity);

	Single<?> updateItemQuantity(OrderItem orderItem, int quantity);

	/**
	 * Receives a MenuItemSelection, whose isSelectable check tells whether the item can be added
	 * without further input.
	 */
	Single<?> runAfterAction(MenuItemSelection menuItemSelection);

	Single<Object> redeemGiftCard(String code, GiftCardType selectedValue);

	Single<Object> applyCredit(String code, BigDecimal value);

	Single<List<MenuCategory>> loadCategories(boolean skipCache);

	Single<?> saveOrder(boolean force, Order order);

	void selectCategory(MenuCategory category);

	/**
	 * PriceOverrideDialog passes the new price already rounded to two places, and an empty entry
	 * arrives as 0.00.
	 */
	void overridePrice(OrderItem orderItem, BigDecimal newPrice);

	/**
	 * move true moves the item and false copies it, matching SeatTransferDialog's titles; that
	 * dialog passes a seat from getSeats other than the item's current one.
	 */
	void moveItemToSeat(OrderItem orderItem, boolean move, Seat selectedSeat);

	void selectSeat(Seat seat);

	void setOrderNote(String newNote);

	void applyAdjustments(List<DialogData> result);

	void runAction(Action0 action);

	/**
	 * The outcome reaches resultAction as a BaseResponse instead of being returned.
	 */
	void requestAuthorization(boolean needReason, String text, Action1<BaseResponse<Object>> resultAction);

	boolean canAddItem(MenuItem item);

	void clearSelection();

	void resetFilters();

	boolean isSearchActive();

	boolean isKeyboardVisible();

	boolean isPrintEnabled();

	void openNotesDialog();

	boolean isScaleConnected();

	void dismissDialogs();

	void refreshMenu();

	MenuItem getSelectedMenuItem();

	void sendToKitchen();

	MenuItem resolveMenuItem(MenuItem item);

	/**
	 * Emits search results as labelled item lists, the same LabeledValue type that
	 * OrderMakerView.showMenuItems accepts.
	 */
	Observable<LabeledValue<List<MenuItem>>> searchMenuItems(String query);

	void setItemSeatNumber(OrderItem orderItem, int seatNumber);

	boolean isCategoryVisible(MenuCategory category);

	boolean isSeatAvailable(Seat seat);

	boolean isCategoryListValid(List<MenuCategory> categories);

	Single<Boolean> checkCode(String text);

	void addMenuItem(MenuItem menuItem);

	void removeItem(OrderItem orderItem);

	List<DialogData> getItemAdjustments(OrderItem orderItemToAdjust);

	void showMessage(String text);

	Single<?> voidItem(OrderItem orderItem);

	Single<?> updateItem(OrderItem orderItem);

	void showToast(String text);

	void editItemNote(OrderItem orderItem);

	void splitItem(OrderItem orderItem);

	void duplicateItem(OrderItem orderItem);

	@Override
	Order getOrder();

	void refreshTotals();

	MenuRepository getMenuRepository();

	Observable<Order> getOrderObservable();

	void reloadOrder();

	void pauseOrder();

	boolean isReadOnly();

	void showPayment();

	void showDiscounts();

	void showTax();

	OrderStatus getOrderStatus();

	boolean isPaid();

	boolean isVoided();

	boolean isLocked();

	boolean isSynced();

	boolean isEditing();

	boolean canSelectStore();

	void selectStore();

	boolean isTableEnabled();

	void selectTable();

	void chooseCustomer();

	Single<?> saveCustomer(Customer customer);

	boolean isCategorySelected(MenuCategory category);

	boolean hasParentCategory(List<MenuCategory> categories);

	void openParentCategory();

	void onOrderItemLongClick(OrderItem orderItem);

	void showItemDiscount(OrderItem orderItem);

	String getFocusedOrderItemId();

	boolean shouldAutoScroll();

	void changeCourse(OrderItem item);

	void setCourse(OrderItem item, int course);

	boolean isSeatsEnabled();

	boolean isSeatColoringEnabled();

	void showAllSeats();

	/**
	 * The item's note, or the order's note for a null item; getPrivateNote the same for the hidden
	 * note.
	 */
	String getNote(OrderItem item);

	String getPrivateNote(OrderItem item);

	boolean isNotesEnabled();

	boolean isNotesReadOnly();

	void editNote(OrderItem item);

	boolean isCartOpen();

	void setCartOpen(boolean open);
}
