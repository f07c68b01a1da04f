/*
 * Builds and edits one order's cart, holding the cart in an OrderMakerState and writing changes
 * through the session's order service. Most service-backed edits go through onOrder, which first
 * ensures an order exists. Creating one also attaches any chosen table. onOrder then runs the
 * service call and either adopts a returned Order or reloads the order with its details. setOrder
 * is the single place the cart is replaced: it clears the dirty flag, rebuilds the seats and
 * pushes the order to orderSubject observers. Local-only edits such as notes, store and clearing
 * the customer set state.isDirty, so the next saveOrder writes them. Changes are announced through
 * NotificationCenter ids and the view's refresh calls, and the async work collects in
 * subscriptions until destroy clears it.
 */
package com.ixtavex.ypos.terminal.store;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.misc.DialogData;
import com.ixtavex.ypos.terminal.common.misc.LabeledValue;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.fixers.MenuRepository;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.CommonModifierDto;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.CustomerAddress;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.GiftCardOrderItem;
import com.ixtavex.ypos.terminal.core.models.GiftCardType;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Modifier;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.RelatedModifierDto;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.UpdateCourseInItemsRequest;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.StoreListener;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import rx.Observable;
import rx.Single;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The order maker's logic: the cart of the order being built (items, modifiers, quantities and
 * weights, price override, seats, courses, notes, discounts, gift cards, customer), kept in
 * {@link OrderMakerState} and written through the session's order service.
 */
public class OrderMakerPresenter implements OrderMakerContract {

	/**
	 * The screen this presenter drives; the constructor also registers floor-table picks through
	 * it.
	 */
	final OrderMakerView view;
	/**
	 * Shared cart data, reachable within the package through getState.
	 */
	final OrderMakerState state = new OrderMakerState();
	final OrderMenuHelper menuHelper = new OrderMenuHelper(this);
	/**
	 * Fixed at construction; among the shown methods it only turns notes off (isNotesEnabled) and
	 * is read back by isRetailMode.
	 */
	private final boolean retailMode;
	/**
	 * Replays the latest order to each new subscriber of getOrderObservable; it only ever receives
	 * non-null orders, from the constructor and setOrder.
	 */
	private final BehaviorSubject<Order> orderSubject = BehaviorSubject.create();
	/**
	 * Holds the fire-and-forget subscriptions so destroy can cancel them together.
	 */
	private final CompositeSubscription subscriptions = new CompositeSubscription();
	/**
	 * Drives which subcategories isCategoryVisible lets through in the subcategory layout.
	 */
	private MenuCategory selectedCategory;
	/**
	 * Null means no seat is chosen, and runAfterAction then puts new lines on seat 0.
	 */
	private Seat selectedSeat;
	/**
	 * Id of the cart line to scroll to; set by adds and edits, cleared by resetOrder and
	 * clearSelection.
	 */
	private String focusedOrderItemId;
	/**
	 * True after a non-empty search query; also reported as the keyboard being visible.
	 */
	private boolean searchActive;
	private boolean cartOpen;

	public OrderMakerPresenter(OrderMakerView view, Order order, OrderType orderType, FloorTable table, boolean retailMode) {
		this.view = view;
		this.retailMode = retailMode;
		state.order = order;
		// A type on an existing order wins over the type the caller passed.
		state.orderType = order != null && order.type != null ? order.type : orderType;
		// An explicitly passed table wins; otherwise the order's own table, or none for a new
		// order.
		state.floorTable = table != null ? table : order == null ? null : order.table;
		state.customer = order == null ? null : order.customer;
		// A passed-in order already lives on the service, so it counts as saved; isDirty keeps its
		// default.
		state.isSaved = order != null;
		// A new order is always editable; an existing one only while canEditOrder allows it.
		state.isEditable = order == null || order.canEditOrder();
		// Must follow the state.order assignment, because seats are counted from the order's party
		// size and item seats.
		rebuildSeats();
		if (order != null) {
			orderSubject.onNext(order);
		}
		// Registered before any selectTable call, so a table pick always reaches
		// onFloorTableSelected.
		view.observe(this::onFloorTableSelected, NotificationCenter.floorTableSelected);
		// The screen has no presenter yet while this runs, so loading is shown only by the categories pane.
		subscriptions.add(loadCategories(false).subscribe(categories -> {
			view.setLoading(false);
			view.showCategories(categories);
		}, error -> {
			view.setLoading(false);
			view.showError(error);
		}));
	}

	/**
	 * Read from PosAccount on every call rather than cached, so a replaced session is used at
	 * once.
	 */
	PosSession getSession() {
		return PosAccount.getSession();
	}

	/**
	 * The order service used by every cart write is the session's payment module.
	 */
	private OrderService orders() {
		return getSession().getPaymentModule();
	}

	OrderMakerView getView() {
		return view;
	}

	OrderMakerState getState() {
		return state;
	}

	/**
	 * Once loadCategories has filled state.categories, later callers get that list without another
	 * menu-tree load.
	 */
	Single<List<MenuCategory>> getCachedMenuCategories() {
		return state.categories != null ? Single.just(state.categories) : loadCategories(false);
	}

	/**
	 * The first category with no parent is the root; returns null if nothing is loaded yet or no
	 * category is a root.
	 */
	MenuCategory getRootCategory() {
		if (state.categories == null) {
			return null;
		}
		for (MenuCategory category : state.categories) {
			if (category.parentId == null) {
				return category;
			}
		}
		return null;
	}

	// ---- order ----

	/** The order, created on the service with the screen's type and store the first time it is needed. */
	private Single<Order> ensureOrder() {
		if (state.order != null) {
			return Single.just(state.order);
		}
		// The random UUID is the new order's client-side id. The order is created with the
		// screen's type and store on the normal sale mode.
		return orders().createOrder(UUID.randomUUID().toString(), state.orderType, getStore(), OrderService.SaleMode.NORMAL)
				.flatMap(order -> {
					// setOrder runs before the table call, so state.order is set even if assigning
					// the table then fails.
					setOrder(order);
					if (state.floorTable != null) {
						// Resolves to the created order, not to whatever assignTable returns.
						return orders().assignTable(order, state.floorTable).map(o -> order);
					}
					return Single.just(order);
				});
	}

	private void setOrder(Order order) {
		state.order = order;
		state.isSaved = true;
		state.isDirty = false;
		// Only a customer carried by the order replaces the local one, so a customer picked
		// locally survives a response without one.
		if (order.customer != null) {
			state.customer = order.customer;
		}
		rebuildSeats();
		orderSubject.onNext(order);
	}

	/** Tells the screens observing this order maker (args[0] is this presenter) what changed. */
	private void post(int... ids) {
		for (int id : ids) {
			// Sends one notification per id in the given order, each with this presenter and the
			// current order as arguments.
			NotificationCenter.getInstance().postNotificationName(id, this, state.order);
		}
	}

	/** Runs a change against the order, then refreshes the cart from the order the service returns. */
	private <T> Single<T> onOrder(rx.functions.Func1<Order, Single<T>> change) {
		// Loading is shown before ensureOrder, so creating a new order counts as part of the
		// change. Nothing runs until the returned Single is subscribed.
		view.setLoading(true);
		return ensureOrder().flatMap(change).doOnSuccess(value -> {
			view.setLoading(false);
			// An Order result replaces the cart at once; for example, addOrderItem returning the
			// updated order skips the reload.
			if (value instanceof Order) {
				setOrder((Order) value);
				notifyOrderChanged();
			} else {
				// The service answered with its own result, so the cart is read back from it.
				reloadOrder();
			}
		}).doOnError(error -> {
			// Errors are shown here, which is why many callers subscribe with an empty error
			// handler.
			view.setLoading(false);
			view.showError(error);
		});
	}

	@Override public Order getOrder() { return state.order; }

	@Override public Observable<Order> getOrderObservable() { return orderSubject.asObservable(); }

	/**
	 * Combines the flag fixed when the screen opened with the order's current paid and void
	 * status.
	 */
	@Override public boolean isEditable() { return state.isEditable && !isPaid() && !isVoided(); }

	@Override public boolean isReadOnly() { return !isEditable(); }

	/**
	 * Saved means the order exists on the service and has no local edit waiting to be written.
	 */
	@Override public boolean isOrderSaved() { return state.isSaved && !state.isDirty; }

	@Override public boolean isOrderEmpty() { return getOrderItems().isEmpty(); }

	@Override public List<OrderItem> getOrderItems() {
		// Never null: no order or no item list both give an empty list.
		return state.order == null || state.order.orderItems == null ? Collections.<OrderItem>emptyList() : state.order.orderItems;
	}

	@Override public OrderType getOrderType() { return state.orderType; }

	@Override public boolean isDineIn() { return state.orderType == OrderType.DINE_IN; }

	/** Whether the seat strip shows: every caller of the order maker's isTakeaway asks that. */
	@Override public boolean isTakeaway() { return isSeatsEnabled(); }

	@Override public boolean isDelivery() { return state.orderType == OrderType.DELIVERY; }

	/**
	 * Before any order is created the cart reports DRAFT.
	 */
	@Override public OrderStatus getOrderStatus() { return state.order == null ? OrderStatus.DRAFT : state.order.status; }

	@Override public boolean isPaid() { return state.order != null && state.order.isPaidOrRefunded(); }

	@Override public boolean isVoided() { return state.order != null && state.order.isVoid(); }

	@Override public boolean isLocked() { return state.order != null && !state.order.canEditOrder(); }

	/**
	 * With no order there is nothing unsynced, so this is true.
	 */
	@Override public boolean isSynced() { return state.order == null || !state.order.isOffline; }

	@Override public boolean isEditing() { return state.order != null && state.isSaved; }

	@Override public boolean isSplitBill() { return state.order != null && state.order.isPartialPaymentOrder(); }

	@Override public Single<?> createSaveObservable() { return saveOrder(false, state.order); }

	/**
	 * A null order only makes sure one is created. Without force, an order with no pending edit is
	 * returned unchanged with no service call. Otherwise the given order is saved, not the
	 * lambda's argument.
	 */
	@Override public Single<?> saveOrder(boolean force, Order order) {
		if (order == null) {
			return ensureOrder();
		}
		if (!force && isOrderSaved()) {
			return Single.just(order);
		}
		return onOrder(o -> orders().saveOrder(order));
	}

	/** Clears the cart: removes the items not yet sent to the kitchen. */
	@Override public void resetOrder() {
		// Only lines that are not yet sent to the kitchen, done or in progress are collected. With
		// three lines and one already sent, the other two go out in a single removeOrderItems
		// call.
		List<String> ids = new ArrayList<>();
		for (OrderItem item : getOrderItems()) {
			if (!item.isSentToKitchenOrDoneOrInProgress()) {
				ids.add(item.orderItemId);
			}
		}
		// The focus is cleared even when nothing is removed.
		focusedOrderItemId = null;
		if (ids.isEmpty() || state.order == null) {
			return;
		}
		subscriptions.add(onOrder(order -> orders().removeOrderItems(order.orderId, ids)).subscribe(r -> { }, e -> { }));
	}

	@Override public void reloadOrder() {
		if (state.order == null) {
			return;
		}
		// Reads the full order through the order module; unlike onOrder, no loading indicator is
		// shown.
		subscriptions.add(getSession().getOrderModule().loadOrderWithDetails(state.order).subscribe(order -> {
			setOrder(order);
			notifyOrderChanged();
		}, view::showError));
	}

	@Override public void notifyOrderChanged() {
		view.refreshTotals();
		view.notifyDataChanged();
		// Posts three ids in this order after the view has refreshed its totals and list.
		post(NotificationCenter.orderChanged, NotificationCenter.orderMakerOrderChanged, NotificationCenter.orderItemsChanged);
	}

	@Override public void refreshOrderView() { view.refreshOrder(); }

	@Override public void refreshTotals() { view.refreshTotals(); }

	@Override public void showCheckout() {
		// saveOrder is a no-op for an order already saved, so the receipt opens straight away in
		// that case.
		subscriptions.add(saveOrder(false, state.order).subscribe(o -> view.showReceipt(state.order, null), view::showError));
	}

	@Override public void showPayment() { showCheckout(); }

	/** Voids the order (the screen's void button) and closes the screen. */
	@Override public void closeOrder() {
		// An order that never reached the service has nothing to void, so only the seats are
		// refreshed.
		if (state.order == null || !state.isSaved) {
			view.refreshSeats();
			return;
		}
		subscriptions.add(onOrder(o -> orders().voidOrder(o)).subscribe(r -> view.refreshSeats(), e -> { }));
	}

	/** Saves the order and leaves the screen. */
	@Override public void pauseOrder() {
		// force is true, so the order is written even when isOrderSaved reports no pending edit.
		subscriptions.add(saveOrder(true, state.order).subscribe(o -> view.refreshSeats(), e -> { }));
	}

	@Override public void printOrder() {
		if (state.order != null) {
			getSession().getPrintModule().printOrder(state.order);
		}
	}

	@Override public boolean isPrintEnabled() { return !isOrderEmpty(); }

	@Override public void sendToKitchen() {
		// Going through ensureOrder means a brand-new empty order is created before its kitchen
		// ticket prints.
		subscriptions.add(ensureOrder().subscribe(o -> getSession().getPrintModule().printKitchenTicket(o), view::showError));
	}

	// ---- store, table, customer ----

	@Override public Store getStore() {
		// An existing order's store wins; a Store is built from just its id and name and cached in
		// state.currentStore.
		if (state.currentStore == null && state.order != null && state.order.storeId != null) {
			Store store = new Store();
			store.id = state.order.storeId;
			store.name = state.order.storeName;
			state.currentStore = store;
		}
		if (state.currentStore == null && getSession() != null) {
			// A new order is sold from the terminal's store.
			state.currentStore = getSession().getCredentials().storeInfo;
		}
		return state.currentStore;
	}

	/**
	 * Needs multi-store enabled, an editable cart and, for an existing order, the order's own
	 * permission to change store.
	 */
	public boolean canSelectStore() {
		return AppSettings.isMultiStoreEnabled() && isEditable() && (state.order == null || state.order.canChangeStore());
	}

	public void selectStore() {
		view.showOrderEvent(new StoreListener() {
			@Override public void onStoreCleared() {
				// With the store cleared, the next getStore rebuilds it from the order or the
				// session.
				state.currentStore = null;
				refreshMenu();
				post(NotificationCenter.orderStoreChanged, NotificationCenter.storeChanged, NotificationCenter.orderMakerStoreChanged);
			}

			@Override public void onStoreSelected(Store store) {
				// The store in use before the switch is recorded first, since getStore may rebuild
				// it from the order.
				state.originStore = getStore();
				state.currentStore = store;
				if (state.order != null) {
					// The order's store fields change only locally and stay dirty until the next
					// save.
					state.order.storeId = store.id;
					state.order.storeName = store.name;
					state.isDirty = true;
				}
				refreshMenu();
				post(NotificationCenter.orderStoreChanged, NotificationCenter.storeChanged, NotificationCenter.storeSelectionChanged, NotificationCenter.orderMakerStoreChanged);
			}
		});
	}

	@Override public FloorTable getFloorTable() { return state.floorTable; }

	public boolean isTableEnabled() { return isDineIn(); }

	/** Opens the table picker. */
	public void selectTable() {
		if (isTableEnabled()) {
			// The callback is stored and the buttons disabled; the pick arrives later through the
			// floorTableSelected notification.
			state.onResult = this::assignTable;
			view.setButtonsEnabled(false, isEditable());
		}
	}

	/** The table picker's answer (args: the table id, the order id) goes to the table selection this order maker asked for. */
	private void onFloorTableSelected(int id, Object... args) {
		// The callback is one-shot. It is cleared before it runs, so a pick that arrives when no
		// selection is pending is ignored.
		Action1<Object[]> result = state.onResult;
		state.onResult = null;
		if (result != null) {
			result.call(args);
		}
	}

	/** The order goes to the picked table. */
	private void assignTable(Object[] args) {
		// A pick with no table id leaves the order unchanged.
		String tableId = (String) args[0];
		if (tableId == null) {
			return;
		}
		// The id is matched against the kitchen module's floor tables. If no table matches, first
		// fails and the error reaches showError.
		subscriptions.add(getSession().getKitchenModule().floorTables().toObservable().flatMapIterable(tables -> tables)
				.first(table -> tableId.equals(table.tableId)).toSingle()
				.flatMap(table -> {
					state.floorTable = table;
					// Without an order only the state changes; ensureOrder later assigns that
					// table when the order is created.
					return state.order == null ? Single.just(table) : onOrder(order -> orders().assignTable(order, table));
				})
				.subscribe(r -> post(NotificationCenter.orderTableChanged, NotificationCenter.tableChanged), view::showError));
	}

	@Override public Customer getCustomer() { return state.customer; }

	/** Opens the customer search, or the chosen customer's details. */
	public void chooseCustomer() { view.showPaymentError(); }

	public Single<?> saveCustomer(Customer customer) { return selectCustomer(customer); }

	@Override public Single<?> selectCustomer(Customer customer) {
		// The local customer changes only after the service accepts it. By then ensureOrder has
		// set state.order, so the order field is safe to write.
		return onOrder(o -> orders().setCustomer(o, customer)).doOnSuccess(r -> {
			state.customer = customer;
			state.order.customer = customer;
			view.clearMenu();
			post(NotificationCenter.orderCustomerChanged, NotificationCenter.customerChanged);
		});
	}

	@Override public Single<?> selectCustomerAddress(Customer customer, CustomerAddress address) {
		// The address is applied only after the customer has been set successfully.
		return selectCustomer(customer).doOnSuccess(r -> setAddress(address));
	}

	@Override public Single<?> loadAddressZone(CustomerAddress address) {
		// Resolves to the same address with no lookup.
		return Single.just(address);
	}

	@Override public void saveCustomerNote(Customer customer, String note, boolean flag) {
		if (state.order != null) {
			// Stored as the order's general notes and only written at the next save.
			state.order.notes = note;
			state.isDirty = true;
		}
	}

	@Override public void applyAddressStore(CustomerAddress address, Store store) {
		// The address goes first, so a delivery order is sent to delivery before the store is
		// switched.
		setAddress(address);
		state.currentStore = store;
	}

	@Override public void attachOrder(Order order) { setOrder(order); }

	/** The order's delivery address: a delivery order is sent to delivery at that address. */
	@Override public void setAddress(CustomerAddress address) {
		if (state.order != null) {
			state.order.setDeliveryAddress(address);
			// Only a delivery order with a real address stays clean, which sends the addToDelivery
			// request below. Any other case just marks the order dirty. For example, a DELIVERY
			// order given an address triggers addToDelivery with that address's id.
			state.isDirty = !isDelivery() || address == null;
		}
		if (state.order != null && !state.isDirty) {
			subscriptions.add(onOrder(order -> getSession().getTerminalModule().addToDelivery(
					new com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest(order.orderId, address.addressId, null, null, null)))
					.subscribe(r -> { }, e -> { }));
		}
	}

	/**
	 * A local-only change: the order is marked dirty and nothing is sent until a save.
	 */
	@Override public void clearCustomer() {
		state.customer = null;
		if (state.order != null) {
			state.order.customer = null;
			state.isDirty = true;
		}
		view.clearMenu();
		post(NotificationCenter.orderCustomerChanged, NotificationCenter.customerChanged);
	}

	@Override public void clearCustomer2() { clearCustomer(); }

	@Override public String getCustomerNote() { return getOrderNote(); }

	@Override public boolean isAddressRequired() { return isDelivery(); }

	@Override public boolean isCustomerSelected() { return state.customer != null; }

	@Override public boolean isDeliveryAvailable() { return getStore() != null; }

	@Override public boolean hasAddress() { return getAddress() != null; }

	/** The store the customer's addresses are zoned for (the address list's only caller reads it as a store id). */
	@Override public String getCustomerName() { return getStore() == null ? null : getStore().id; }

	@Override public CustomerAddress getAddress() { return state.order == null ? null : state.order.getDeliveryCustomerAddress(); }

	// ---- menu ----

	@Override public MenuRepository getMenuRepository() { return getSession().getCacheModule(); }

	@Override public Single<List<MenuCategory>> loadCategories(boolean skipCache) {
		Store store = getStore();
		// The menu tree is fetched for the current store, or with a null id when there is none.
		return getMenuRepository().getMenuTree(store == null ? null : store.id).map(tree -> {
			// Both the tree and the category list are cached for getCachedMenuCategories,
			// resolveMenuItem and requestAuthorization.
			state.menuTree = tree;
			state.categories = tree.getAvailableCategories(skipCache);
			// Results are delivered on the Android main thread so the view callbacks can touch the
			// UI.
			return state.categories;
		}).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
	}

	@Override public void refreshMenu() {
		// Passes true, unlike the constructor's first load.
		subscriptions.add(loadCategories(true).subscribe(view::showCategories, view::showError));
	}

	@Override public boolean isCategoryListValid(List<MenuCategory> categories) { return categories != null && !categories.isEmpty(); }

	@Override public boolean isCategoryVisible(MenuCategory category) {
		// With the subcategory layout off, every category shows. Otherwise roots, the selected
		// category's children and its siblings show. With category 5 (parent 1) selected, a
		// category under 5 or under 1 shows and one under 7 does not.
		return !AppSettings.isSubcategoryUiOrderMaker() || category.parentId == null || selectedCategory == null
				|| category.parentId.equals(selectedCategory.id) || category.parentId.equals(selectedCategory.parentId);
	}

	@Override public MenuCategory getSelectedCategory() { return selectedCategory; }

	public boolean isCategorySelected(MenuCategory category) {
		// Compares ids only; a selection without an id never matches.
		return selectedCategory != null && category != null && selectedCategory.id != null && selectedCategory.id.equals(category.id);
	}

	@Override public void selectCategory(MenuCategory category) {
		MenuCategory old = selectedCategory;
		selectedCategory = category;
		if (AppSettings.isSubcategoryUiOrderMaker()) {
			// Gets both the previous and the new category so the helper can redraw the
			// subcategories.
			menuHelper.refreshSubcategories(old, category);
		}
		view.showCategory(category);
	}

	public boolean hasParentCategory(List<MenuCategory> categories) { return menuHelper.hasChildCategories(categories); }

	public void openParentCategory() { menuHelper.navigateCategoryBack(); }

	@Override public MenuItem getSelectedMenuItem() { return state.selectedMenuItem; }

	@Override public MenuItem resolveMenuItem(MenuItem item) {
		if (state.menuTree == null || item == null) {
			return item;
		}
		// The tree's current copy of the item by id, falling back to the passed item when the tree
		// has none.
		MenuItem resolved = state.menuTree.getMenuItemById(item.menuItemId);
		return resolved == null ? item : resolved;
	}

	@Override public Observable<LabeledValue<List<MenuItem>>> searchMenuItems(String query) {
		// Set when called, before the search result is emitted.
		searchActive = query != null && !query.isEmpty();
		return getCachedMenuCategories().toObservable().map(categories -> {
			List<MenuItem> found = new ArrayList<>();
			// A null query becomes an empty one, which skips matching, so query.equals below is
			// only reached with a non-null query.
			String q = query == null ? "" : query.toLowerCase();
			if (!q.isEmpty()) {
				for (MenuCategory category : categories) {
					if (category.menuItems == null) {
						continue;
					}
					for (MenuItem item : category.menuItems) {
						// A name matches by case-insensitive substring and a SKU by whole-value
						// case-insensitive equality. A UPC needs an exact match on the original
						// query. For example, "cola" finds "Diet Cola" by name but a SKU only if
						// it is exactly "cola" in any case.
						if ((item.name != null && item.name.toLowerCase().contains(q)) || q.equalsIgnoreCase(item.sku) || query.equals(item.upc)) {
							found.add(item);
						}
					}
				}
			}
			// The query travels with the results as their label, even when the list is empty.
			return new LabeledValue<List<MenuItem>>(found, query);
		}).doOnNext(view::showMenuItems);
	}

	@Override public boolean isSearchActive() { return searchActive; }

	@Override public void resetFilters() {
		searchActive = false;
		// Clears the shown results with an empty list and an empty label.
		view.showMenuItems(new LabeledValue<List<MenuItem>>(new ArrayList<MenuItem>(), ""));
	}

	@Override public boolean isKeyboardVisible() { return searchActive; }

	@Override public Single<Boolean> checkCode(String text) { return menuHelper.addItemByBarcode(text); }

	// ---- items ----

	@Override public boolean canAddItem(MenuItem item) { return item != null && isEditable(); }

	@Override public void addMenuItem(MenuItem menuItem) {
		if (!canAddItem(menuItem)) {
			return;
		}
		state.selectedMenuItem = menuItem;
		MenuItemSelection selection = MenuItemSelection.createFromItem(menuItem);
		// Checked in this order, so an item that has modifiers and is also weighed opens the
		// modifier screen first. Only a plain item is added directly.
		if (menuItem.hasModifiers()) {
			view.showMenuItem(menuItem);
		} else if (menuItem.measurable) {
			view.showDialogAction(selection);
		} else if (menuItem.isOpenPrice) {
			view.hideMenuItemSelection(selection);
		} else {
			subscriptions.add(runAfterAction(selection).subscribe(r -> { }, e -> { }));
		}
	}

	@Override public Single<Boolean> addItemWithQuantity(MenuItem menuItem, int quantity) {
		// Returns false when a dialog has to collect more first, and true once the line is
		// written.
		if (menuItem.hasModifiers() || menuItem.measurable || menuItem.isOpenPrice) {
			// The item's modifiers, weight or price are asked for first.
			addMenuItem(menuItem);
			return Single.just(false);
		}
		MenuItemSelection selection = MenuItemSelection.createFromItem(menuItem);
		selection.quantity = quantity;
		return runAfterAction(selection).map(r -> true);
	}

	/** Adds the selection to the cart: folds it into a matching line of the same seat, or adds a new line (a weighed or open-price one always, with its weight or price). */
	@Override public Single<?> runAfterAction(MenuItemSelection selection) {
		// With no seat selected, new lines go to seat 0.
		int seat = selectedSeat == null ? 0 : selectedSeat.number;
		for (OrderItem item : getOrderItems()) {
			// Weighed and open-price selections are never folded into an existing line.
			if (!selection.menuItem.measurable && !selection.menuItem.isOpenPrice && item.canFoldRequest(selection, selectedSeat != null, seat)) {
				// The line's quantity is raised locally and its old value passed on; a line of 2
				// plus a selection of 3 becomes 5 with previous quantity 2.
				item.quantity += selection.quantity;
				return updateItemQuantity(item, item.quantity - selection.quantity);
			}
		}
		OrderItem orderItem = OrderItem.from(selection);
		orderItem.seat = seat;
		// The focus moves to the new line before the service call, so the cart scrolls to it once
		// it appears.
		focusedOrderItemId = orderItem.orderItemId;
		return onOrder(order -> {
			orderItem.orderId = order.orderId;
			if (state.order != null) {
				menuHelper.updateMeasuredAmount(selection, orderItem);
			}
			return orders().addOrderItem(orderItem, order, seat);
		}).doOnSuccess(r -> {
			view.highlightMenuItem(selection.menuItem);
			view.showMenu();
		});
	}

	@Override public void removeItem(OrderItem orderItem) {
		subscriptions.add(onOrder(order -> orders().removeOrderItem(orderItem, order, orderItem.getSeat())).subscribe(r -> { }, e -> { }));
	}

	@Override public Single<?> voidItem(OrderItem orderItem) {
		// A line not yet sent to the kitchen is simply removed; a sent, done or in-progress line
		// is voided by id instead.
		if (!orderItem.isSentToKitchenOrDoneOrInProgress()) {
			return onOrder(order -> orders().removeOrderItem(orderItem, order, orderItem.getSeat()));
		}
		return onOrder(order -> orders().voidOrderItems(order.orderId, Collections.singletonList(orderItem.orderItemId), false));
	}

	/** Writes a line whose modifiers were edited: the modifier lists set on it, and the modifiers the cart shows made from them. */
	@Override public Single<?> updateItem(OrderItem orderItem) {
		// The displayed modifiers are rebuilt from scratch, related ones first and then common
		// ones.
		orderItem.modifiers = new ArrayList<>();
		for (RelatedModifierDto one : orderItem.relatedModifiers) orderItem.modifiers.add(new Modifier(one, null));
		for (CommonModifierDto one : orderItem.commonModifiers) orderItem.modifiers.add(new Modifier(one, null));
		focusedOrderItemId = orderItem.orderItemId;
		return onOrder(order -> orders().updateOrderItem(orderItem, order, true));
	}

	/** Writes the line's new quantity, which the cart has already set on it; previousQuantity is the one it had. */
	@Override public Single<?> updateItemQuantity(OrderItem orderItem, int previousQuantity) {
		int quantity = orderItem.quantity;
		// A quantity of zero or less becomes a void or removal rather than an update.
		if (quantity <= 0) {
			return voidItem(orderItem);
		}
		if (state.menuTree != null && state.order != null) {
			// The copy carries the old quantity and the call gets the new one. For 2 going to 5,
			// the repository sees the line at 2 and the target 5. Skipped until the menu tree and
			// an order exist.
			OrderItem before = orderItem.copy();
			before.quantity = previousQuantity;
			getMenuRepository().adjustAvailableAmount(before, state.order, quantity);
		}
		// The update payload is taken from the line now, before the order is ensured.
		OrderItem update = orderItem.prepareForUpdate();
		focusedOrderItemId = orderItem.orderItemId;
		return onOrder(order -> orders().updateOrderItem(update, order, true));
	}

	@Override public void overridePrice(OrderItem orderItem, BigDecimal newPrice) {
		subscriptions.add(onOrder(order -> orders().setItemAmount(orderItem, newPrice)).subscribe(r -> { }, e -> { }));
	}

	@Override public boolean isPriceEditable() { return isEditable(); }

	@Override public void duplicateItem(OrderItem orderItem) {
		OrderItem copy = orderItem.copy();
		// A fresh id makes the copy a separate line, added on the original's seat.
		copy.orderItemId = UUID.randomUUID().toString();
		subscriptions.add(onOrder(order -> orders().addOrderItem(copy, order, copy.getSeat())).subscribe(r -> { }, e -> { }));
	}

	@Override public void splitItem(OrderItem orderItem) { view.setItemSelected(orderItem, false); }

	@Override public void editItemNote(OrderItem orderItem) { view.showItemSplit(orderItem); }

	public void onOrderItemLongClick(OrderItem orderItem) {
		focusedOrderItemId = orderItem.orderItemId;
		// A long press focuses the line even on a read-only order; the notes open only when it is
		// editable.
		if (isEditable()) {
			view.showItemNotes(orderItem);
		}
	}

	public void showItemDiscount(OrderItem orderItem) {
		focusedOrderItemId = orderItem.orderItemId;
		view.showItemPriceDialog(orderItem);
	}

	/** The item's own actions (price override, seat transfer), in a list the cart adds its rows to. */
	@Override public List<DialogData> getItemAdjustments(OrderItem orderItemToAdjust) {
		List<DialogData> result = new ArrayList<>();
		if (isPriceEditable()) {
			result.add(new DialogData(view.getString(com.ixtavex.ypos.terminal.R.string.price_override), d -> view.showItemDetails(orderItemToAdjust)));
		}
		// Moving to another seat is offered only in seat mode with more than one seat.
		if (isSeatsEnabled() && getSeatCount() > 1) {
			result.add(new DialogData(view.getString(com.ixtavex.ypos.terminal.R.string.move_to_seat), d -> view.setItemSelected(orderItemToAdjust, true)));
		}
		return result;
	}

	@Override public void applyAdjustments(List<DialogData> result) { view.showAdjustments(result); }

	public String getFocusedOrderItemId() { return focusedOrderItemId; }

	public boolean shouldAutoScroll() { return focusedOrderItemId != null; }

	@Override public void clearSelection() {
		focusedOrderItemId = null;
		// Clears both the cart focus and the chosen menu item, then redraws the list.
		state.selectedMenuItem = null;
		view.notifyDataChanged();
	}

	/** The notes dialog's hidden note: the line's, or the order's when no line is given. */
	@Override public String getItemDescription(OrderItem item) { return getPrivateNote(item); }

	/** The notes dialog's general note: the line's, or the order's when no line is given. */
	@Override public String getItemName(OrderItem item) { return getNote(item); }

	/** Saves the notes dialog's general (from) and hidden (to) notes on the line, or on the order. */
	@Override public Single<?> submitItem(String from, String to, Order order, OrderItem item) {
		if (item == null) {
			// Updates the order's notes locally and posts the notes-changed ids before the service
			// calls run.
			setOrderNote(from);
			// the service's closeOrder sends the order's notes (UpdateOrderNotes), linkOrder(note, order id) its hidden note
			return onOrder(o -> {
				o.notes = from;
				o.hiddenNote = to;
				return orders().closeOrder(o).flatMap(r -> orders().linkOrder(to, o.orderId));
			});
		}
		// For a line, both notes go out in one updateOrderItem call.
		OrderItem update = item.prepareForUpdate();
		update.note = from;
		update.hiddenNote = to;
		return onOrder(o -> orders().updateOrderItem(update, o, true));
	}

	// ---- courses ----

	/** Opens the course picker, which calls setCourse. */
	public void changeCourse(OrderItem item) { view.removeItemView(item); }

	public void setCourse(OrderItem item, int course) {
		subscriptions.add(onOrder(order -> orders().updateCourse(UpdateCourseInItemsRequest.single(item, course), order.orderId))
				.subscribe(r -> item.course = course, e -> { }));
	}

	// ---- seats ----

	private void rebuildSeats() {
		// Seats are counted up to the larger of the party size and the highest seat used by any
		// line. Party size 2 with a line on seat 4 gives seats 1 to 4.
		int count = state.order == null ? 0 : state.order.partySize;
		for (OrderItem item : getOrderItems()) {
			count = Math.max(count, item.getSeat());
		}
		List<Seat> seats = new ArrayList<>();
		for (int i = 1; i <= count; i++) {
			seats.add(new Seat(i));
		}
		state.seats = seats;
		// An order counts as seated once it has at least one seat.
		state.isSeatedOrder = !seats.isEmpty();
	}

	@Override public List<Seat> getSeats() { return state.seats; }

	@Override public int getSeatCount() { return state.seats.size(); }

	@Override public Seat getSeatByNumber(int seatNumber) {
		for (Seat seat : state.seats) {
			if (seat.number == seatNumber) {
				return seat;
			}
		}
		// An unknown number gets a new Seat numbered at least 1 that is not added to the list; 0
		// gives seat 1.
		return new Seat(Math.max(seatNumber, 1));
	}

	public boolean isSeatsEnabled() { return isDineIn() && AppSettings.isBySeatsMode(); }

	/**
	 * Colours only help when there are two or more seats.
	 */
	public boolean isSeatColoringEnabled() { return state.seats.size() > 1; }

	/** Whether the seat is the one new items go to (the seat strip marks it). */
	@Override public boolean isSeatAvailable(Seat seat) { return seat != null && selectedSeat != null && seat.number == selectedSeat.number; }

	@Override public void selectSeat(Seat seat) {
		// A seat past the end appends one seat, numbered the current count plus one, whatever
		// number was asked for. With 3 seats, selecting 6 adds seat 4.
		if (seat != null && seat.number > state.seats.size()) {
			state.seats.add(new Seat(state.seats.size() + 1));
		}
		selectedSeat = seat;
		post(NotificationCenter.SEATS_CHANGED);
	}

	@Override public void resetSeatSelection() { selectSeat(null); }

	public void showAllSeats() { resetSeatSelection(); }

	/** Adds a seat and makes it the one new items go to. */
	@Override public void showSeatPicker() { selectSeat(new Seat(state.seats.size() + 1)); }

	@Override public void moveItemToSeat(OrderItem orderItem, boolean move, Seat selectedSeat) {
		// Uses the seat argument, which hides the field of the same name.
		subscriptions.add(onOrder(order -> orders().assignItemToSeat(orderItem, move, selectedSeat))
				.subscribe(r -> { }, e -> { }));
	}

	@Override public void setItemSeatNumber(OrderItem orderItem, int seatNumber) {
		// A number not in the list still resolves to a seat through getSeatByNumber's fallback.
		moveItemToSeat(orderItem, true, getSeatByNumber(seatNumber));
	}

	// ---- notes ----

	@Override public String getOrderNote() { return state.order == null ? null : state.order.notes; }

	@Override public void setOrderNote(String newNote) {
		// Without an order there is nowhere to keep the note, so it is dropped.
		if (state.order == null) {
			return;
		}
		state.order.notes = newNote;
		state.isDirty = true;
		post(NotificationCenter.orderNotesChanged, NotificationCenter.generalNotesChanged);
	}

	public String getNote(OrderItem item) { return item != null ? item.note : getOrderNote(); }

	public String getPrivateNote(OrderItem item) {
		// With no line and no order the hidden note is null.
		return item != null ? item.hiddenNote : state.order == null ? null : state.order.hiddenNote;
	}

	public boolean isNotesEnabled() { return !retailMode; }

	public boolean isNotesReadOnly() { return isReadOnly(); }

	public void editNote(OrderItem item) {
		if (item == null) {
			openNotesDialog();
		} else {
			editItemNote(item);
		}
	}

	@Override public void openNotesDialog() { view.showItemSplit(null); }

	// ---- discounts, gift cards ----

	@Override public Single<Object> addDiscount(AddDiscountRequest params) {
		// Routed through onOrder, so the order is created first if needed and reloaded afterwards.
		return onOrder(order -> orders().addDiscount(params));
	}

	@Override public Single<List<Discount>> loadDiscounts(Order order, String filter) {
		// Runs straight on the service with no loading indicator or reload.
		return orders().tagOrder(order, filter);
	}

	@Override public void reload() { reloadOrder(); }

	@Override public void showDiscounts() {
		if (!isOrderEmpty()) {
			// Opens the price dialog for the last line in the cart.
			view.showItemPriceDialog(getOrderItems().get(getOrderItems().size() - 1));
		}
	}

	/** The waiter's Start / Done button: an order being prepared is done, any other one starts. */
	@Override public void showTax() {
		// An order that canDoneOrder allows becomes PREPARED; any other, including a new one,
		// becomes IN_PROGRESS.
		OrderStatus next = state.order != null && state.order.canDoneOrder() ? OrderStatus.PREPARED : OrderStatus.IN_PROGRESS;
		subscriptions.add(onOrder(order -> orders().changeOrderStatus(null, order, next)).subscribe(r -> { }, e -> { }));
	}

	@Override public Single<Object> redeemGiftCard(String code, GiftCardType selectedValue) {
		return onOrder(order -> {
			GiftCardOrderItem item = new GiftCardOrderItem();
			item.orderId = order.orderId;
			item.cardNumber = code;
			// The chosen card type supplies both its id and its value as the line's base price.
			item.giftCardTypeId = selectedValue.id;
			item.basePrice = selectedValue.value;
			// Cast to Object to fit the return type; since the result is not an Order, onOrder
			// reloads the cart.
			return orders().addGiftCard(item).map(r -> (Object) r);
		});
	}

	@Override public Single<Object> applyCredit(String code, BigDecimal value) {
		return onOrder(order -> {
			GiftCardOrderItem item = new GiftCardOrderItem();
			item.orderId = order.orderId;
			item.cardNumber = code;
			// Unlike redeemGiftCard, no card type is set; the amount is passed alongside the card
			// line.
			return orders().addGiftCardAmount(item, value).map(r -> (Object) r);
		});
	}

	// ---- screen ----

	/** Back and Print: a dine-in order without a table asks first, the others go on. */
	@Override public void runAction(Action0 action) {
		// A non-dine-in order, or one with a table, runs the action at once.
		if (isDineIn() && getFloorTable() == null) view.runAction(action); else action.call();
	}

	/** Puts the menu item or modifier with id itemId on or off the stop list (stopped tells its current state). */
	@Override public void requestAuthorization(boolean stopped, String itemId, Action1<BaseResponse<Object>> resultAction) {
		// Uses the cached menu's local id when a menu cache is loaded.
		String menuId = state.menuTree == null || state.menuTree.menuCache == null ? "" : state.menuTree.menuCache.localId;
		subscriptions.add(com.ixtavex.ypos.terminal.core.inventory.ApiCallback
				.observeForTerminal(session -> session.getCoreModule().getService().setStopMenuItem(itemId, !stopped, menuId))
				.subscribe(resultAction, view::showError));
	}

	@Override public void showMessage(String text) { Toaster.show(text); }

	@Override public void showToast(String text) { Toaster.show(text); }

	/**
	 * A scale counts as connected whenever the hardware register returns any scale list.
	 */
	@Override public boolean isScaleConnected() { return com.ixtavex.ypos.terminal.hardware.HardwareRegister.getScales() != null; }

	@Override public void dismissDialogs() { view.showCustomerDialog(); }

	public boolean isCartOpen() { return cartOpen; }

	public void setCartOpen(boolean open) { cartOpen = open; }

	/**
	 * Cancels pending service work; results arriving later are no longer applied.
	 */
	public void destroy() { subscriptions.clear(); }

	boolean isRetailMode() { return retailMode; }

	/**
	 * Null before any order exists.
	 */
	PaymentStatus getPaymentStatus() { return state.order == null ? null : state.order.paymentStatus; }
}
