/*
 * Keeps orders that the terminal creates or edits without the server in a map saved to app
 * settings. Edits are applied to those cached orders locally, and each order is pushed to the
 * server through a createOrUpdate sync request. Most public operations first check that a cashier
 * is assigned and then load a CachedOrderContext for the order; when the order is not in the local
 * map, most of them hand the call to OrderRemoteService. A local edit changes the cached Order,
 * runs fixAndCalculate, then saveAndSync, which posts ORDER_CHANGED and starts a sync. When a sync
 * leaves an order synced, the order is dropped from the map and the other pending orders are
 * retried. Results pass through getOrderFunction, which subscribes on the handler's scheduler and
 * delivers on the Android main thread.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard;
import com.ixtavex.ypos.terminal.common.misc.ConnectivityMonitor;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailHelperKtKt;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosOperation;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.AddDiscountRequest;
import com.ixtavex.ypos.terminal.core.models.AddToTakeOutRequest;
import com.ixtavex.ypos.terminal.core.models.ChangeWantPayByRequest;
import com.ixtavex.ypos.terminal.core.models.CommonModifierDto;
import com.ixtavex.ypos.terminal.core.models.CreateOrUpdateRequest;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.Discount;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.FrontEndFeature;
import com.ixtavex.ypos.terminal.core.models.GiftCardOrderItem;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Modifier;
import com.ixtavex.ypos.terminal.core.models.NativeCalcTenderFeesRequest;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderInfo;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderStatusChange;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentStatus;
import com.ixtavex.ypos.terminal.core.models.PaymentType;
import com.ixtavex.ypos.terminal.core.models.ReceiptTax;
import com.ixtavex.ypos.terminal.core.models.RelatedModifierDto;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.Seat;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.TenderFee;
import com.ixtavex.ypos.terminal.core.models.UpdateCourseInItemsRequest;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrder;
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.sup.ClearLocalOrdersResult;
import com.ixtavex.ypos.terminal.core.offline.OfflineCalculator;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Scheduler;
import rx.Single;
import rx.SingleSubscriber;

/**
 * Serves as the terminal's OrderService and also listens to NotificationCenter, so a
 * SYNC_OFFLINE_ORDERS notification retries the unsynced cached orders that want a sync.
 */
public class OrderRepositoryLocal implements NotificationCenter.NotificationObserver, OrderService {

	private static final String LOG_TAG = "OrderRepositoryLocal";

	private final PosSession service;
	/**
	 * Receives every call whose order id is not found in the cached map, and every call made after
	 * withOrderSyncLock has forced a cached order to the server.
	 */
	protected final OrderRemoteService remoteRepository;

	/**
	 * Settings key under which this tenant's cached order map is stored. The constructor appends
	 * the tenant name, and getCachedOrders treats only a stored key equal to this exact value as
	 * the current tenant's map.
	 */
	public String keyPrefix = "orpco_";

	/**
	 * Collects every sync subscription that requestSync starts, so init can cancel them all in one
	 * call.
	 */
	private final SubscriptionGuard subscriptions = new SubscriptionGuard();

	/**
	 * requestSync and syncPendingOrders compare the current looper with this handler's looper and
	 * repost themselves here when called from another thread, which keeps the sync bookkeeping on
	 * one thread.
	 */
	private final Handler handler = MainThreadRunner.getHandler();

	/**
	 * Scheduler over the same looper. getOrderFunction subscribes on it and context loads observe
	 * on it, so the local edits to the cached map run on that thread.
	 */
	public Scheduler scheduler = rx.android.schedulers.AndroidSchedulers.from(handler.getLooper());

	/**
	 * Local observers manager; the constructor registers for SYNC_OFFLINE_ORDERS through it, and
	 * init unregisters everything from it.
	 */
	private ObserversManager notificationCenter = new ObserversManager();

	/**
	 * Filled lazily by getCachedOrders from settings and keyed by order id; it stays null until
	 * first access, so always read it through getCachedOrders.
	 */
	private Map<String, CachedOrder> cachedOrders;

	/**
	 * Transformer built once by getOrderFunction on first use and reused for every later chain.
	 */
	private Single.Transformer orderFunction;

	/**
	 * Ids already passed to evictOrder. A Set.add that returns false marks a repeat call, and a
	 * repeat call skips the menu warm-up.
	 */
	private Set<String> pendingOrderIds = new HashSet<>();

	/**
	 * Builds the tenant-specific key and the remote fallback, registers the connectivity monitor,
	 * and subscribes to SYNC_OFFLINE_ORDERS. getCredentials() is dereferenced at once, so the
	 * session must already hold credentials.
	 */
	public OrderRepositoryLocal(final PosSession service) {
		this.service = service;
		// For example, tenant "t1" gives the key "orpco_t1".
		keyPrefix += service.getCredentials().tenant;

		remoteRepository = new OrderRemoteService(service);

		ConnectivityMonitor.register();

		notificationCenter.register(this, new int[]{NotificationCenter.SYNC_OFFLINE_ORDERS});
	}

	/**
	 * Chooses between creating the order locally and creating it on the server, based on sale
	 * mode, order type and app settings.
	 */
	@Override
	public Single<Order> createOrder(final String tempOrderId, final OrderType type, final Store store, final OrderService.SaleMode saleMode) {
		// The online path is required for ONLY_ONLINE mode, multi-store setups, delivery orders,
		// or when partial payment is allowed.
		final boolean isUseOnlyOnlineRepository = saleMode == SaleMode.ONLY_ONLINE || AppSettings.isMultiStoreEnabled()
				|| type == OrderType.DELIVERY || AppSettings.isAllowPartialPayment();
		final boolean basicSaleSelected = saleMode == SaleMode.BASIC_SALE;

		// A basic sale always goes local, even when the online-only conditions hold. Any other
		// order goes local only if none of those conditions hold and the create-offline setting is
		// on. Example: a DELIVERY order in a non-basic mode goes to the remote service whatever
		// the offline setting says.
		if (basicSaleSelected || (!isUseOnlyOnlineRepository && AppSettings.isCreateNewOrdersInOfflineMode())) {
			// If no cashier is assigned, the check fails the Single before map runs, so no local
			// order number is taken from settings.
			return ensureCashierAssigned()
					.map(assigned -> createBasicOrder(tempOrderId, type, store, saleMode, assigned))
					.compose(getOrderFunction());
		} else {
			return remoteRepository.createOrder(tempOrderId, type, store, saleMode);
		}
	}

	/**
	 * Builds a cached order under the caller's temporary id, stores it in the map, saves and syncs
	 * it, and returns order.copy() rather than the cached instance.
	 */
	private Order createBasicOrder(final String tempOrderId, final OrderType type, final Store store, final OrderService.SaleMode saleMode, final Boolean assigned) {

		final CachedOrder cachedOrder = newCachedOrder(tempOrderId, type, store);
		Order order = cachedOrder.order;
		order.isBasicSale = saleMode == SaleMode.BASIC_SALE;
		cachedOrder.order = order;

		// Any earlier unpaid basic sales are voided and removed before the new order is put in the
		// map, so the new order is never among those voided.
		if (order.isBasicSale) {
			voidUnpaidBasicSales(getCachedOrders());
		}

		// A second call with the same tempOrderId replaces the earlier entry for that id.
		getCachedOrders().put(tempOrderId, cachedOrder);

		saveAndSync(cachedOrder);

		return order.copy();
	}

	/**
	 * Matches are gathered first and removed afterwards, because removing from the map while
	 * iterating its values would throw ConcurrentModificationException.
	 */
	private void voidUnpaidBasicSales(final Map<String, CachedOrder> cachedOrders) {
		final List<CachedOrder> unpaidBasicSales = new ArrayList<>(0);
		for (CachedOrder cachedOrder : cachedOrders.values()) {
			if (cachedOrder.order.isBasicSale && !cachedOrder.order.isPaidOrRefunded()) {
				unpaidBasicSales.add(cachedOrder);
			}
		}

		for (int i = 0; i < unpaidBasicSales.size(); i++) {
			final CachedOrder cachedOrder = unpaidBasicSales.get(i);
			// A voided basic sale leaves the map without a sync request. postOrderChanged only
			// posts a copy that already carries the VOID status.
			cachedOrders.remove(cachedOrder.order.orderId);
			cachedOrder.order.status = OrderStatus.VOID;
			postOrderChanged(cachedOrder, false);
		}
	}

	/**
	 * Asks the cash drawer module for the cashier state. A false state becomes a
	 * CASHIER_MUST_BE_ASSIGNED error; a true state passes through as the Single's value.
	 */
	private Single<Boolean> ensureCashierAssigned() {
		return service.getCashDrawerModule().cashierState()
				.doOnSuccess(OrderRepositoryLocal::checkCashierAssigned);
	}

	/**
	 * The dialog is posted to the main thread, and the exception is thrown on the calling thread;
	 * because the throw happens inside doOnSuccess, the Single ends in an error.
	 */
	private static void checkCashierAssigned(final Boolean assigned) {
		if (!assigned) {
			MainThreadRunner.runOnMainThread(OrderRepositoryLocal::showCashierNotOpened);
			throw new PosFailThrowable(PosFailType.CASHIER_MUST_BE_ASSIGNED);
		}
	}

	private static void showCashierNotOpened() {
		Application.getInstance().showCashierNotOpenedDialog();
	}

	/**
	 * Posts the update first, then requests a non-forced sync. requestSync saves the map in both
	 * of its paths, including when the order does not want a sync yet.
	 */
	protected void saveAndSync(final CachedOrder cachedOrder) {
		postOrderUpdate(cachedOrder);
		requestSync(cachedOrder, null, false);
	}

	/**
	 * Takes the copy on the calling thread, before the main-thread post, so the notification is
	 * built from the order as it stands at this point.
	 */
	private void postOrderUpdate(final CachedOrder cachedOrder) {
		final Order order = cachedOrder.order.copy();
		MainThreadRunner.runOnMainThread(() -> notifyOrderUpdated(order));
	}

	/**
	 * Posts ORDER_CHANGED with the copied order as its argument.
	 */
	private static void notifyOrderUpdated(final Order order) {
		NotificationCenter.getInstance().post(NotificationCenter.ORDER_CHANGED, order);
	}

	/**
	 * Marks the order unsynced, stamps the request time and terminal id, saves the map, and sends
	 * a createOrUpdate request built from the cached order. The optional subscriber is completed
	 * by handleSyncResult. It gets onSuccess with the cached order once the order is synced and
	 * removed from the map, and onError otherwise. force skips the order's own wantSync check;
	 * withOrderSyncLock and reset rely on it to push orders that would otherwise wait.
	 */
	protected void requestSync(final CachedOrder cachedOrder, final SingleSubscriber<? super Object> originalSubscriptionForIndicateProgressDialog, final boolean force) {
		// A call from the wrong thread is logged and reposted to the handler through
		// requestSyncFromHandler, which passes force as false.
		if (Looper.myLooper() != handler.getLooper()) {
			AppLogger.logException(new PosFailThrowable(PosFail.fromString("Wrong thread called requestSync")));
			handler.post(() -> requestSyncFromHandler(cachedOrder, originalSubscriptionForIndicateProgressDialog));
			return;
		}

		// An order that does not want a sync is only saved. The waiting subscriber, if any, gets
		// an error at once instead of never completing.
		if (!cachedOrder.wantSync() && !force) {
			saveCachedOrders();
			AppLogger.logDebug(LOG_TAG, "requestSync for " + cachedOrder.getShortInfo() + " IGNORED due order is unpaid");
			if (originalSubscriptionForIndicateProgressDialog != null) {
				originalSubscriptionForIndicateProgressDialog.onError(new PosFailThrowable("order won't sync"));
			}
			return;
		} else {
			AppLogger.logDebug(LOG_TAG, "requestSync for " + cachedOrder.getShortInfo());
		}

		cachedOrder.synced = false;
		// requestTs is captured now and handed to onSyncSuccess along with the response, because a
		// later requestSync may overwrite lastSyncRequestTs before this request returns.
		cachedOrder.lastSyncRequestTs = Clock.nowMillis();
		final long requestTs = cachedOrder.lastSyncRequestTs;
		final Order order = cachedOrder.order;

		// The terminal id is set before constructSyncRequest runs.
		order.terminalId = service.getCredentials().terminalInfo.terminalId;

		// The map is saved with the new sync state before the network call starts.
		saveCachedOrders();

		// The subscription does not exist until subscribe returns, so the unsubscribe hook reads
		// it through this Ref, which is filled right afterwards.
		final Ref<rx.Subscription> subscriptionRef = new Ref<>(null);

		final CreateOrUpdateRequest createOrUpdateRequest = cachedOrder.constructSyncRequest();

		// Because onErrorReturn turns a failed call into a value, the stream does not error
		// because of the network call. The final error handler sees only exceptions thrown inside
		// handleSyncResult.
		final rx.Subscription syncSubHolder = ApiCallback
				.observe(() -> createSyncCall(createOrUpdateRequest, order))
				// handleSyncResult takes the answer or the error as one Notification.
				.map(response -> (rx.Notification) rx.Notification.createOnNext(response))
				.onErrorReturn(error -> (rx.Notification) rx.Notification.createOnError((Throwable) error))
				.observeOn(scheduler)
				.map(result -> {
					// Runs on the scheduler. It returns null only because map needs a value, and
					// onSyncResponse ignores that value.
					handleSyncResult(cachedOrder, requestTs, originalSubscriptionForIndicateProgressDialog, (rx.Notification) result);
					return (BaseResponse) null;
				})
				.doOnUnsubscribe(() -> clearSyncSubscription(cachedOrder, subscriptionRef))
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
				.subscribe(response -> onSyncResponse((BaseResponse) response), error -> AppLogger.logException((Throwable) error));

		// The same subscription goes to setNewSyncSub now and, through the Ref, to onSyncUnsub
		// when it is unsubscribed.
		subscriptionRef.value = syncSubHolder;
		cachedOrder.setNewSyncSub(syncSubHolder);

		// Also tracked by the guard, so init can cancel it.
		subscriptions.add(syncSubHolder);
	}

	/**
	 * Repost target that requestSync uses when it is called off the handler thread; it always
	 * passes force as false.
	 */
	private void requestSyncFromHandler(final CachedOrder cachedOrder, final SingleSubscriber originalSubscriptionForIndicateProgressDialog) {
		requestSync(cachedOrder, originalSubscriptionForIndicateProgressDialog, false);
	}

	/**
	 * Builds the retrofit call inside the supplier that ApiCallback.observe runs, tagging the
	 * execution context with the order id.
	 */
	private retrofit2.Call createSyncCall(final CreateOrUpdateRequest createOrUpdateRequest, final Order order) {
		return service.getOrderModule().getService()
				.createOrUpdateOrder(createOrUpdateRequest, ExecutionContext.orderId(order.orderId));
	}

	/**
	 * Takes the server's saved order either from the response value or from a PosFailThrowable's
	 * errorValue, so a failed call can still carry a saved order. An errorValue order with an
	 * empty id counts as no order. A saved order goes to onSyncSuccess. Only if that leaves the
	 * cached order synced is it removed from the map, the map saved, the change posted, and the
	 * remaining orders retried.
	 */
	private void handleSyncResult(final CachedOrder cachedOrder, final long requestTs,
								  final SingleSubscriber originalSubscriptionForIndicateProgressDialog, final rx.Notification result) {
		Order savedOrder = null;

		if (result.isOnNext()) {
			savedOrder = (Order) ((BaseResponse) result.getValue()).value;
		} else if (result.isOnError()) {
			final Throwable throwable = result.getThrowable();
			if (throwable instanceof PosFailThrowable) {
				final PosFail posFail = ((PosFailThrowable) throwable).posFail;
				// The failure is tagged with the order and the SYNC_ORDER operation before it
				// reaches the waiting subscriber.
				posFail.putUserInfo("EXTRA_ORDER", cachedOrder.order);
				posFail.operation = PosOperation.SYNC_ORDER;
				if (posFail.errorValue instanceof Order) {
					savedOrder = (Order) posFail.errorValue;
					if (Utilities.isEmptyText(savedOrder.orderId)) {
						savedOrder = null;
					}
				}
			}
		}

		if (savedOrder != null) {
			cachedOrder.onSyncSuccess(savedOrder, requestTs);
			// onSyncSuccess decides the synced flag. While it stays false, the order remains in
			// the map and is retried later.
			if (cachedOrder.synced) {
				getCachedOrders().remove(cachedOrder.order.orderId);
				AppLogger.logWarn(LOG_TAG, "requestSync order " + cachedOrder.order.orderId + " removed");
				saveCachedOrders();
				postOrderChanged(cachedOrder, true);
				// Retries the remaining orders with alreadyOnHandler true, which skips orders that
				// still hold a syncSub.
				syncPendingOrders(true, false);

				if (originalSubscriptionForIndicateProgressDialog != null) {
					originalSubscriptionForIndicateProgressDialog.onSuccess(cachedOrder);
				}
			} else {
				AppLogger.logWarn(LOG_TAG, "saveCachedOrders is CANCELLED because order wasn't synced");
			}
		}

		// Any outcome that leaves the order unsynced fails the waiting subscriber. It gets the
		// original error when there was one and ORDER_SYNC_FAILED otherwise, for example after a
		// successful response whose onSyncSuccess did not mark the order synced.
		if (!cachedOrder.synced) {
			if (originalSubscriptionForIndicateProgressDialog != null) {
				originalSubscriptionForIndicateProgressDialog.onError(result.getThrowable() != null ? result.getThrowable() : new PosFailThrowable(PosFailType.ORDER_SYNC_FAILED));
			}
		}
	}

	/**
	 * Runs when the sync stream is unsubscribed, and gives the cached order the subscription held
	 * in the Ref.
	 */
	private static void clearSyncSubscription(final CachedOrder cachedOrder, final Ref<rx.Subscription> subscriptionRef) {
		cachedOrder.onSyncUnsub(subscriptionRef.value);
	}

	// The sync result is already handled in handleSyncResult.
	private static void onSyncResponse(final BaseResponse response) {
	}

	/**
	 * Used when an order leaves the map, after a void or a completed sync. The copy is taken
	 * before the main-thread post.
	 */
	private void postOrderChanged(final CachedOrder cachedOrder, final boolean clearTablesCache) {
		final Order order = cachedOrder.order.copy();
		MainThreadRunner.runOnMainThread(() -> notifyOrderChanged(order, clearTablesCache));
	}

	private static void notifyOrderChanged(final Order order, final boolean clearTablesCache) {
		NotificationCenter.getInstance().post(NotificationCenter.ORDER_CHANGED, order);
	}

	/**
	 * Writes the whole map under the tenant key. A change to the map or to a cached order is
	 * persisted only when this runs.
	 */
	private void saveCachedOrders() {
		final Map<String, CachedOrder> cachedOrders = getCachedOrders();
		AppLogger.logDebug(LOG_TAG, "saveCachedOrders count is " + cachedOrders.size());
		AppSettings.setObjectSetting(keyPrefix, cachedOrders);
	}

	/**
	 * For a cached order, returns a local copy with the other open offline dine-in orders at the
	 * same table added and passed through the kitchen module's attachTable. For an uncached order,
	 * the remote result gets the same offline entries appended to whatever list the server sent.
	 */
	@Override
	public Single<Order> saveOrder(final Order order) {
		return loadOrderContext(order.orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> saveOrderInContext(order, context)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single saveOrderInContext(final Order order, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder != null) {
			Order response = cachedOrder.order.copy();

			fillOrdersFromSameTable(response, false);

			service.getKitchenModule().attachTable(response);

			return Single.just(response);
		} else {
			// Observing on the scheduler means fillOrdersFromSameTable reads the cached map on the
			// handler thread.
			return remoteRepository.saveOrder(order)
					.observeOn(scheduler)
					.doOnSuccess(this::applySameTableOrders);
		}
	}

	private void applySameTableOrders(final Order order) {
		fillOrdersFromSameTable(order, true);
	}

	/**
	 * Adds an isOffline reference for each other cached dine-in order at the same table that is
	 * not closed, void or the order itself. Only dine-in orders with a table take part.
	 * appendToExisting false replaces the list; true keeps an existing list and adds after it.
	 * Example: open offline orders A and B on the same table give A one entry for B.
	 */
	private void fillOrdersFromSameTable(final Order order, final boolean appendToExisting) {
		final FloorTable table = order.table;
		if (order.type != OrderType.DINE_IN || table == null) {
			return;
		}

		if (!appendToExisting || order.ordersFromSameTable == null) {
			order.ordersFromSameTable = new ArrayList<>();
		}

		final Collection<CachedOrder> cachedOrders = getCachedOrders().values();
		for (CachedOrder cachedOrder : cachedOrders) {
			final Order otherOrder = cachedOrder.order;
			if (otherOrder == null || otherOrder.type != OrderType.DINE_IN || otherOrder.table == null
					|| otherOrder.isClosed() || otherOrder.isVoid() || otherOrder.orderId.equals(order.orderId)) {
				continue;
			}

			if (table.tableId.equals(otherOrder.table.tableId)) {
				final Order.OrderFromSameTable orderFromSameTable = new Order.OrderFromSameTable(otherOrder.orderId, otherOrder.number, otherOrder.paymentStatus);
				orderFromSameTable.isOffline = true;
				order.ordersFromSameTable.add(orderFromSameTable);
			}
		}
	}

	/**
	 * Adds or replaces an item in a cached order, fills its course, catalog fields and modifiers
	 * from the menu, then recalculates and syncs. Errors pass through handleInventoryCheckError in
	 * onErrorResumeNext before the result reaches the main thread.
	 */
	@Override
	public Single<OrderItem> updateOrderItem(final OrderItem orderItem, final Order order, final boolean isCoursedModifier) {
		return loadItemOrderContext(orderItem)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> updateOrderItemInContext(orderItem, order, isCoursedModifier, context)))
				.doOnError(BuildFlags.errorHandler(orderItem.orderId))
				.onErrorResumeNext(PosFailHelperKtKt.handleInventoryCheckError(orderItem, order))
				.compose(getOrderFunction());
	}

	private Single updateOrderItemInContext(final OrderItem orderItem, final Order order, final boolean isCoursedModifier, final CachedOrderContext context) {
		if (context.order != null) {
			// This check runs before the copy is taken, so a throw here leaves the cached order
			// untouched.
			context.order.exceptionIfPaid();

			final OrderItem copy = orderItem.copy();
			copy.type = isCoursedModifier ? 1 : 0;

			final MenuItem menuItem = context.menuCacheTree.getMenuItemById(copy.menuItemId);
			// A missing course comes from the menu item, and a missing menu item or a menu course
			// of 0 gives course 1. Example: null course and menu course 3 gives 3; menu course 0
			// gives 1.
			if (copy.course == null) {
				copy.course = (menuItem == null) ? 1 : (menuItem.course == 0) ? 1 : menuItem.course;
			}
			if (menuItem != null) {
				copy.sku = menuItem.sku;
				copy.upc = menuItem.upc;
				copy.priceListItemVersionId = menuItem.priceListItemVersionId;
			}

			// The created time is reset on every update, including when an existing item is
			// replaced.
			copy.created = Clock.now();

			// Modifiers are rebuilt from the item's DTOs against context.menuItem, which
			// buildItemContext looked up from the caller's menuItemId.
			applyModifiers(copy, context.menuItem);

			final CachedOrder cachedOrder = context.order;
			final Order updateOrder = cachedOrder.order;
			copyItemName(copy, cachedOrder, context.menuItem);

			// Looks for a stored item with the same id. When one is found, the modifiers it loses
			// are recorded on the copy and the copy takes its slot; otherwise the copy is
			// appended.
			int updateIndex = -1;
			final List<OrderItem> orderItems = updateOrder.orderItems;
			for (int i = 0; i < orderItems.size(); i++) {
				final OrderItem storedItem = orderItems.get(i);
				if (Utilities.equalsSafe(storedItem.orderItemId, copy.orderItemId)) {
					mergeModifiers(copy, storedItem);
					updateIndex = i;
					break;
				}
			}

			if (updateIndex != -1) {
				updateOrder.orderItems.set(updateIndex, copy);
			} else {
				updateOrder.orderItems.add(copy);
			}

			// Recalculation has to follow the list change and come before saveAndSync, so the
			// posted and synced order carries the new totals.
			fixAndCalculate(context);

			saveAndSync(cachedOrder);

			// The caller receives a further copy, not the item now stored in the order.
			return Single.just(copy.copy());
		} else {
			return remoteRepository.updateOrderItem(orderItem, order, isCoursedModifier)
					.doOnSuccess(updatedItem -> persistOrderItem(orderItem, order, updatedItem));
		}
	}

	/**
	 * After a remote update, adjusts the cache module's available amount for this item, passing a
	 * quantity of 0.
	 */
	private void persistOrderItem(final OrderItem orderItem, final Order order, final OrderItem response) {
		service.getCacheModule().adjustAvailableAmount(orderItem, order, 0);
	}

	/**
	 * Fills copy.deletedModifiers with what the update removes from the stored item. When the new
	 * item has no modifiers, every stored modifier is recorded. Otherwise a stored modifier
	 * missing from the new list is recorded whole, and a reduced one is recorded with the
	 * difference. Example: stored cheese ×3 and new cheese ×1 records cheese ×2. The stored
	 * modifier objects are mutated and added themselves.
	 */
	private void mergeModifiers(final OrderItem copy, final OrderItem storedItem) {
		if (!Utilities.isEmptyCollection(storedItem.modifiers)) {
			for (Modifier modifier : storedItem.modifiers) {
				// Quantities below 1 are raised to 1, so a stored 0 counts as one unit when
				// differences are computed.
				modifier.quantity = Math.max(1, modifier.quantity);
			}

			if (copy.deletedModifiers == null) {
				copy.deletedModifiers = new ArrayList<>(0);
			}

			if (Utilities.isEmptyCollection(copy.modifiers)) {
				copy.deletedModifiers.addAll(storedItem.modifiers);
			} else {
				final List<Modifier> modifiers = storedItem.modifiers;
				for (int i = 0; i < modifiers.size(); i++) {
					final Modifier modifier = modifiers.get(i);
					boolean found = false;

					final List<Modifier> newModifiers = copy.modifiers;
					for (int j = 0; j < newModifiers.size(); j++) {
						final Modifier newModifier = newModifiers.get(j);
						// modifier.modifierId must be non-null, because equals is called on it.
						if (modifier.modifierId.equals(newModifier.modifierId)) {
							found = true;

							final int quantityDiff = modifier.quantity - newModifier.quantity;
							if (quantityDiff > 0) {
								modifier.quantity = quantityDiff;
								copy.deletedModifiers.add(modifier);
							}

							break;
						}
					}

					if (!found) {
						copy.deletedModifiers.add(modifier);
					}
				}
			}

			// Caps the list at 30 entries by dropping the tail. Example: 35 entries give
			// exceededSize 5, and subList(30, 35) is cleared, keeping the first 30.
			if (copy.deletedModifiers != null) {
				final int maxSize = 30;
				final int count = copy.deletedModifiers.size();
				final int exceededSize = count - maxSize;
				if (exceededSize > 0) {
					copy.deletedModifiers.subList(count - exceededSize, count).clear();
					AppLogger.logWarn(LOG_TAG, "trim " + exceededSize + " elements from deletedModifiers for orderitem " + copy.orderId);
				}
			}
		}
	}

	/**
	 * Like loadOrderContext, but keyed by the item's orderId, with the context's menuItem looked
	 * up from the item's menuItemId. Every context goes through OrderFixer.fixOrder before callers
	 * see it.
	 */
	private Single<CachedOrderContext> loadItemOrderContext(final OrderItem orderItem) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> loadItemContext(orderItem, assigned)))
				.doOnSuccess((rx.functions.Action1<CachedOrderContext>) OrderFixer::fixOrder);
	}

	/**
	 * An unknown order id gives a not-found context, which the callers take as the signal to use
	 * the remote service.
	 */
	private Single loadItemContext(final OrderItem orderItem, final Boolean assigned) {
		final CachedOrder cachedOrder = findCachedOrder(orderItem);
		if (cachedOrder == null) {
			return notFoundContext();
		}

		// The menu tree is loaded for the order's store and observed on the scheduler, so the
		// context is built, and later edits run, on the handler thread.
		return service.getCacheModule().getMenuTree(cachedOrder.order.storeId)
				.observeOn(scheduler)
				.map(menuCacheTree -> buildItemContext(cachedOrder, orderItem, menuCacheTree));
	}

	private CachedOrderContext buildItemContext(final CachedOrder cachedOrder, final OrderItem orderItem, final MenuCacheTree menuCacheTree) {
		final MenuItem menuItem = menuCacheTree.getMenuItemById(orderItem.menuItemId);

		return new CachedOrderContext(cachedOrder, menuCacheTree, menuItem, service.getKitchenModule().currentEmployee());
	}

	private Single<CachedOrderContext> notFoundContext() {
		return Single.just(CachedOrderContext.notFound());
	}

	/**
	 * Checks the cashier, finds the cached order by id and, when it exists, builds a context from
	 * its store's menu tree and the current employee, with menuItem null. A missing order gives
	 * CachedOrderContext.notFound().
	 */
	private Single<CachedOrderContext> loadOrderContext(final String orderId) {
		final long startTs = SystemClock.elapsedRealtime();

		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> loadOrderContextTimed(startTs, orderId, assigned)))
				.doOnSuccess(context -> logOrderContextLoaded(startTs, (CachedOrderContext) context));
	}

	private Single loadOrderContextTimed(final long startTs, final String orderId, final Boolean assigned) {
		logTiming(startTs, "TIME getOrderAndContext accessed 1: ");

		final CachedOrder cachedOrder = findCachedOrderById(orderId);
		logTiming(startTs, "TIME getOrderAndContext accessed 2: ");
		if (cachedOrder == null) {
			return notFoundContext();
		}

		return service.getCacheModule().getMenuTree(cachedOrder.order.storeId)
				.observeOn(scheduler)
				.map(menuCacheTree -> buildOrderContextTimed(startTs, cachedOrder, menuCacheTree));
	}

	private CachedOrderContext buildOrderContextTimed(final long startTs, final CachedOrder cachedOrder, final MenuCacheTree menuCacheTree) {
		logTiming(startTs, "TIME getOrderAndContext accessed 3: ");

		final CachedOrderContext context = new CachedOrderContext(cachedOrder, menuCacheTree, null, service.getKitchenModule().currentEmployee());

		logTiming(startTs, "TIME getOrderAndContext accessed 4: ");
		return context;
	}

	// Timing hook, intentionally does nothing.
	private void logTiming(final long startTs, final String prefix) {
	}

	/**
	 * Runs OrderFixer.fixOrder on every context that loadOrderContext emits, found or not.
	 */
	private static void logOrderContextLoaded(final long startTs, final CachedOrderContext context) {
		SystemClock.elapsedRealtime();

		OrderFixer.fixOrder(context);
	}

	/**
	 * Builds a context holding no order and no menu item, only the menu tree for storeId and the
	 * current employee. calculateTenderFees and evictOrder use it. It is package-private, so other
	 * classes in this package can call it.
	 */
	Single<CachedOrderContext> getMenuContext(final String storeId) {
		final long startTs = SystemClock.elapsedRealtime();

		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> loadMenuContextTimed(startTs, storeId, assigned)))
				.doOnSuccess((rx.functions.Action1<CachedOrderContext>) OrderRepositoryLocal::touchMenu);
	}

	private Single loadMenuContextTimed(final long startTs, final String storeId, final Boolean assigned) {
		logTiming(startTs, "TIME getMenuContext accessed 1: ");

		return service.getCacheModule().getMenuTree(storeId)
				.observeOn(scheduler)
				.map(menuCacheTree -> buildMenuContext(startTs, menuCacheTree));
	}

	private CachedOrderContext buildMenuContext(final long startTs, final MenuCacheTree menuCacheTree) {
		logTiming(startTs, "TIME getMenuContext accessed 2: ");

		return new CachedOrderContext(null, menuCacheTree, null, service.getKitchenModule().currentEmployee());
	}

	private static void touchMenu(final CachedOrderContext context) {
		SystemClock.elapsedRealtime();
	}

	/**
	 * Overwrites the item name with the menu item's name. menuItem must be non-null, or this
	 * throws NullPointerException.
	 */
	private void copyItemName(final OrderItem item, final CachedOrder cachedOrder, final MenuItem menuItem) {
		item.name = menuItem.name;
	}

	/**
	 * OfflineCalculator works on the order as OrderFixer leaves it. The local edits that change
	 * items call this before saveAndSync. It is protected, so subclasses may override it.
	 */
	protected void fixAndCalculate(final CachedOrderContext context) {
		OrderFixer.fixOrder(context);
		OfflineCalculator.getInstance().calcOrder(context);
	}

	/**
	 * Removes the notification registration and cancels every sync subscription in the guard; the
	 * cached map is kept as it is.
	 */
	@Override
	public void init() {
		notificationCenter.unregisterAll();
		subscriptions.unsubscribe();
	}

	/**
	 * For a cached order, only the notes are copied from the caller's order before save and sync,
	 * and the result is the cashier flag. Uncached orders go to the remote service.
	 */
	@Override
	public Single<Object> closeOrder(final Order order) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> closeOrderLocal(order, assigned)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single closeOrderLocal(final Order order, final Boolean assigned) {
		final CachedOrder cachedOrder = findCachedOrderById(order.orderId);
		if (cachedOrder == null) {
			return remoteRepository.closeOrder(order);
		} else {
			final Order updateOrder = cachedOrder.order;
			updateOrder.notes = order.notes;
			saveAndSync(cachedOrder);
		}
		return Single.just(assigned);
	}

	/**
	 * The lambda passes linkOrderId as applyHiddenNote's first parameter, whose name is
	 * targetOrderId.
	 */
	@Override
	public Single<Object> linkOrder(final String targetOrderId, final String linkOrderId) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) a -> applyHiddenNote(linkOrderId, targetOrderId, a)))
				.doOnError(BuildFlags.errorHandler(linkOrderId))
				.compose(getOrderFunction());
	}

	/**
	 * Because of the swapped arguments, the cache lookup uses the caller's linkOrderId, the hidden
	 * note is set to the caller's targetOrderId, and the remote call receives the two ids in their
	 * original order.
	 */
	private Single applyHiddenNote(final String targetOrderId, final String linkOrderId, final Boolean a) {
		final CachedOrder cachedOrder = findCachedOrderById(targetOrderId);
		if (cachedOrder == null) {
			return remoteRepository.linkOrder(linkOrderId, targetOrderId);
		} else {
			final Order updateOrder = cachedOrder.order;
			updateOrder.hiddenNote = linkOrderId;
			saveAndSync(cachedOrder);
		}
		return Single.just(a);
	}

	/**
	 * A customer is never set locally. A cached order is first forced to the server under the sync
	 * lock, and then the remote call is made.
	 */
	@Override
	public Single<Object> setCustomer(final Order order, final Customer customer) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> applyCustomer(order, customer, assigned)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single applyCustomer(final Order order, final Customer customer, final Boolean assigned) {
		final CachedOrder cachedOrder = findCachedOrderById(order.orderId);
		if (cachedOrder == null) {
			return remoteRepository.setCustomer(order, customer);
		} else {
			cachedOrder.exceptionIfPaid();

			return withOrderSyncLock(cachedOrder, (_a) -> setCustomerRemote(order, customer, _a));
		}
	}

	private Single setCustomerRemote(final Order order, final Customer customer, final Object _a) {
		return remoteRepository.setCustomer(order, customer);
	}

	/**
	 * Forces a sync of the cached order and waits up to SYNC_TIMEOUT on the scheduler for
	 * handleSyncResult to report success. Then it shows a moved-to-online toast and runs
	 * futureCall. If the sync fails, leaves the order unsynced, or times out, futureCall never
	 * runs and the caller gets the error.
	 */
	private <T> Single<T> withOrderSyncLock(final CachedOrder cachedOrder, final rx.functions.Func1<Object, Single<T>> futureCall) {
		return Single.create((Single.OnSubscribe<Object>) objectSubscriber -> forceSyncWithLock(cachedOrder, objectSubscriber))
				.timeout(SYNC_TIMEOUT, TimeUnit.MILLISECONDS, scheduler)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Object, Single>) _a -> callAfterMoveNotice(cachedOrder, futureCall, _a)))
				.doOnError(BuildFlags.errorHandler(cachedOrder.order.orderId));
	}

	/**
	 * force is true, so the order is pushed even when wantSync is false; handleSyncResult
	 * completes the subscriber.
	 */
	private void forceSyncWithLock(final CachedOrder cachedOrder, final SingleSubscriber objectSubscriber) {
		requestSync(cachedOrder, objectSubscriber, true);
	}

	/**
	 * futureCall receives the cached order as its argument, and every caller here ignores it.
	 */
	private static Single callAfterMoveNotice(final CachedOrder cachedOrder, final rx.functions.Func1 futureCall, final Object _a) {
		MainThreadRunner.runOnMainThread(() -> showOrderMovedToOnline(cachedOrder));
		return (Single) futureCall.call(cachedOrder);
	}

	private static void showOrderMovedToOnline(final CachedOrder cachedOrder) {
		Toaster.showMessage((Context) null, R.string.order_moved_to_online, Formatter.formatOrderNumber(cachedOrder.order, false));
	}

	/**
	 * For a cached order, the table object is set and the order is saved and synced; uncached
	 * orders go to the remote service.
	 */
	@Override
	public Single<Object> assignTable(final Order order, final FloorTable table) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> applyTable(order, table, assigned)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single applyTable(final Order order, final FloorTable table, final Boolean assigned) {
		final CachedOrder cachedOrder = findCachedOrderById(order.orderId);
		if (cachedOrder == null) {
			return remoteRepository.assignTable(order, table);
		} else {
			cachedOrder.order.table = table;
			saveAndSync(cachedOrder);
		}
		return Single.just(assigned);
	}

	/**
	 * For a cached order, this path removes the matching item entirely and records it as deleted.
	 * For an uncached order, it calls the remote addOrderItem and then adjusts the available
	 * amount by quantity.
	 */
	@Override
	public Single<Object> addOrderItem(final OrderItem orderItem, final Order order, final int quantity) {
		return loadOrderContext(orderItem.orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> removeItemInContext(orderItem, order, quantity, context)))
				.doOnError(BuildFlags.errorHandler(orderItem.orderId))
				.compose(getOrderFunction());
	}

	private Single removeItemInContext(final OrderItem orderItem, final Order order, final int quantity, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;

		if (cachedOrder == null) {
			return remoteRepository.addOrderItem(orderItem, order, quantity)
					.doOnSuccess(_a -> removeItemCallback(orderItem, order, quantity, _a));
		}

		// Removal needs VoidItem, which is thrown so the Single errors. An item already sent to
		// the kitchen printer also needs RemoveItemPrintedOnKitchen, which is returned as an error
		// Single. Both checks run before exceptionIfPaid.
		if (!context.currentEmployee.hasFeature(FrontEndFeature.VoidItem)) {
			throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_VOID_ITEM);
		}
		if (!context.currentEmployee.hasFeature(FrontEndFeature.RemoveItemPrintedOnKitchen) && orderItem.sentToKitchenPrinter) {
			return Single.error(new PosFailThrowable(PosFailType.PERMISSION_NOT_AVAILABLE_REMOVE_ITEM_PRINTED_ON_KITCHEN));
		}
		cachedOrder.exceptionIfPaid();

		final Order updateOrder = cachedOrder.order;
		// Stays 1 when no stored item matches, so the deleted record then counts one unit;
		// otherwise it takes the stored quantity.
		int deleteCount = 1;

		final List<OrderItem> orderItems = updateOrder.orderItems;
		// Removing inside the for-each loop does not throw only because the loop breaks right
		// after the removal.
		for (OrderItem storedItem : orderItems) {
			if (storedItem.orderItemId.equals(orderItem.orderItemId)) {
				deleteCount = storedItem.quantity;
				orderItems.remove(storedItem);
				break;
			}
		}

		// The deleted record uses the caller's item with the stored item's quantity.
		cachedOrder.addDeletedOrderItem(orderItem, deleteCount);

		fixAndCalculate(context);

		saveAndSync(cachedOrder);

		return Single.just(context);
	}

	private void removeItemCallback(final OrderItem orderItem, final Order order, final int quantity, final Object _a) {
		service.getCacheModule().adjustAvailableAmount(orderItem, order, quantity);
	}

	/**
	 * For a cached order, sets the stored item's quantity to orderItem.quantity and records any
	 * drop as deleted; a quantity of 0 needs VoidItem. Example: stored 5 and new 2 records 3
	 * deleted; new 7 records nothing. An id not in the order throws ORDER_ITEM_NOT_FOUND_IN_CACHE.
	 * Uncached orders use the remote call and then adjust the available amount.
	 */
	@Override
	public Single<Object> removeOrderItem(final OrderItem orderItem, final Order order, final int quantity) {
		return loadItemOrderContext(orderItem)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> updateItemQuantityInContext(orderItem, order, quantity, context)))
				.doOnError(BuildFlags.errorHandler(orderItem.orderId))
				.compose(getOrderFunction());
	}

	private Single updateItemQuantityInContext(final OrderItem orderItem, final Order order, final int quantity, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.removeOrderItem(orderItem, order, quantity)
					.doOnSuccess(_a -> updateItemQuantityCallback(orderItem, order, quantity, _a));
		}

		if (orderItem.quantity == 0 && !context.currentEmployee.hasFeature(FrontEndFeature.VoidItem)) {
			throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_VOID_ITEM);
		}
		cachedOrder.exceptionIfPaid();

		final List<OrderItem> orderItems = cachedOrder.order.orderItems;
		for (OrderItem storedItem : orderItems) {
			if (Utilities.equalsSafe(storedItem.orderItemId, orderItem.orderItemId)) {
				final int deleteCount = storedItem.quantity - orderItem.quantity;
				if (deleteCount > 0) {
					cachedOrder.addDeletedOrderItem(orderItem, deleteCount);
				}

				storedItem.quantity = orderItem.quantity;
				// copyItemName needs context.menuItem, which was looked up from the caller item's
				// menuItemId.
				copyItemName(storedItem, cachedOrder, context.menuItem);
				fixAndCalculate(context);
				saveAndSync(cachedOrder);

				return Single.just(Utilities.ignoreToken);
			}
		}

		throw new PosFailThrowable(PosFail.fromType(PosFailType.ORDER_ITEM_NOT_FOUND_IN_CACHE));
	}

	private void updateItemQuantityCallback(final OrderItem orderItem, final Order order, final int quantity, final Object _a) {
		service.getCacheModule().adjustAvailableAmount(orderItem, order, quantity);
	}

	/**
	 * Loads the map once per instance by scanning every settings key that contains both the map
	 * prefix and the current tenant name, and merges them all. Keys other than this tenant's exact
	 * key are deleted after merging, or without merging for two listed tenants. If more than one
	 * key matched, the merged map is saved under keyPrefix. Orders that isNeedToDelete flags
	 * against a cutoff 7 days back are dropped; the others are marked isOffline.
	 */
	public Map<String, CachedOrder> getCachedOrders() {
		if (cachedOrders == null) {
			final com.dalritia.binaryprefs.Preferences preferences = AppSettings.getPreferences();

			final Map<String, CachedOrder> result = new HashMap<>();

			int keysCount = 0;

			final Set<String> keys = preferences.getAll().keySet();
			final String tenant = service.getCredentials().tenant;
			for (final String key : keys) {
				// Matching uses contains, so any key holding the prefix and the tenant name
				// anywhere in it is picked up, not only the exact key.
				if (!key.contains(ORDERS_MAP_KEY) || !key.contains(tenant)) {
					continue;
				}
				keysCount++;

				// Only the exact key built in the constructor counts as the current tenant's map.
				final boolean isCurrentTenant = key.equals(keyPrefix);
				if (!isCurrentTenant) {
					// For these two tenants, foreign keys are deleted without being read.
					if (tenant.equalsIgnoreCase("first-tenant.example") || tenant.equalsIgnoreCase("second-tenant.example")) {
						AppSettings.removeSetting(key);
						continue;
					}
				}

				final Map<String, CachedOrder> setting = AppSettings.getTypedSetting(key, CachedOrder.MAP_TYPE);
				if (setting != null) {
					result.putAll(setting);
				}
				if (!isCurrentTenant) {
					AppSettings.removeSetting(key);
				}
			}

			cachedOrders = result;

			// keysCount includes the current key, so a value of 2 means one extra key was merged;
			// the save writes the merged map under keyPrefix.
			if (keysCount > 1) {
				saveCachedOrders();
				AppLogger.logException(new PosFailThrowable("Removed extra offline storage. keysCount: " + keysCount));
			}

			final DateTime toDelete = Clock.now().minusDays(7);
			List<String> notSyncedOrdersToDelete = null;

			// Ids are gathered here and removed after the loop, because removing during the
			// entrySet iteration would throw ConcurrentModificationException.
			for (final Map.Entry<String, CachedOrder> entry : cachedOrders.entrySet()) {
				final CachedOrder cachedOrder = entry.getValue();
				if (cachedOrder.isNeedToDelete(toDelete)) {
					AppLogger.logError(LOG_TAG, "Detected cachedOrder to remove " + cachedOrder.getShortInfo());
					if (notSyncedOrdersToDelete == null) {
						notSyncedOrdersToDelete = new ArrayList<>(1);
					}
					notSyncedOrdersToDelete.add(entry.getKey());
				} else {
					cachedOrder.order.isOffline = true;
				}
			}
			if (notSyncedOrdersToDelete != null) {
				for (int i = 0, len = notSyncedOrdersToDelete.size(); i < len; i++) {
					final String orderId = notSyncedOrdersToDelete.get(i);
					cachedOrders.remove(orderId);
				}
				saveCachedOrders();
			}
		}
		return cachedOrders;
	}

	/**
	 * Looks up by the item's orderId; returns null when that order is not cached.
	 */
	private CachedOrder findCachedOrder(final OrderItem orderItem) {
		final Map<String, CachedOrder> orders = getCachedOrders();
		return orders.get(orderItem.orderId);
	}

	/**
	 * An item amount is never set locally. After exceptionIfPaid, a cached order throws
	 * NOT_ALLOWED_IN_OFFLINE when the item is present and ORDER_ITEM_NOT_FOUND_IN_CACHE when it is
	 * not. Only uncached orders reach the remote service.
	 */
	@Override
	public Single<Object> setItemAmount(final OrderItem orderItem, final BigDecimal amount) {
		return loadItemOrderContext(orderItem)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> setItemAmountInContext(orderItem, amount, context)))
				.doOnError(BuildFlags.errorHandler(orderItem.orderId))
				.compose(getOrderFunction());
	}

	private Single setItemAmountInContext(final OrderItem orderItem, final BigDecimal amount, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.setItemAmount(orderItem, amount);
		}
		cachedOrder.exceptionIfPaid();

		final List<OrderItem> orderItems = cachedOrder.order.orderItems;
		for (OrderItem storedItem : orderItems) {
			if (Utilities.equalsSafe(storedItem.orderItemId, orderItem.orderItemId)) {
				throw new PosFailThrowable(PosFail.fromType(PosFailType.NOT_ALLOWED_IN_OFFLINE));
			}
		}

		throw new PosFailThrowable(PosFail.fromType(PosFailType.ORDER_ITEM_NOT_FOUND_IN_CACHE));
	}

	/**
	 * For a cached order, records each item as deleted with its full quantity, empties the item
	 * list, and syncs; the status is not changed. It needs VoidItem, and also
	 * RemoveItemPrintedOnKitchen if any item was kitchen-printed. The result is an empty string.
	 */
	@Override
	public Single<Object> cancelOrder(final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> cancelOrderInContext(orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single cancelOrderInContext(final String orderId, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.cancelOrder(orderId);
		}
		if (!context.currentEmployee.hasFeature(FrontEndFeature.VoidItem)) {
			throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_VOID_ITEM);
		}
		if (!context.currentEmployee.hasFeature(FrontEndFeature.RemoveItemPrintedOnKitchen)) {
			final List<OrderItem> orderItems = cachedOrder.order.orderItems;
			for (OrderItem orderItem : orderItems) {
				if (orderItem.sentToKitchenPrinter) {
					throw new PosFailThrowable(PosFailType.PERMISSION_NOT_AVAILABLE_REMOVE_ITEM_PRINTED_ON_KITCHEN);
				}
			}
		}
		cachedOrder.exceptionIfPaid();

		final List<OrderItem> orderItems = cachedOrder.order.orderItems;
		for (OrderItem orderItem : orderItems) {
			cachedOrder.addDeletedOrderItem(orderItem, orderItem.quantity);
		}

		cachedOrder.order.orderItems.clear();
		saveAndSync(cachedOrder);

		return Single.just("");
	}

	/**
	 * Cached orders get the new status through userSetNewStatus when the returned Single is
	 * subscribed. On success, an IN_PROGRESS status prints the order if the print-after-start
	 * setting is on, for cached and remote orders alike.
	 */
	@Override
	public Single<Object> changeOrderStatus(final String orderId, final Order order, final OrderStatus status) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> changeOrderStatusInContext(order, orderId, status, assigned)))
				.doOnSuccess(_a -> notifyKitchenOnStatus(status, order, _a))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single changeOrderStatusInContext(final Order order, final String orderId, final OrderStatus status, final Boolean assigned) {
		final CachedOrder cachedOrder = findOrderById(order);
		if (cachedOrder == null) {
			return remoteRepository.changeOrderStatus(orderId, order, status);
		}

		// fromCallable delays the change until subscription, so a failed permission check for VOID
		// leaves the order untouched.
		final Single result = Single.fromCallable(() -> applyStatusChange(cachedOrder, orderId, status, assigned));
		if (status == OrderStatus.VOID) {
			// The kitchen-printed check reads the caller's order items, not the cached ones, and
			// throws at once. The CancelOrder feature is then checked on the employee emitted by
			// getEmployeeObservable.
			if (!service.getKitchenModule().currentEmployee().hasFeature(FrontEndFeature.VoidOrderPrintedOnKitchen) && !Utilities.isEmptyCollection(order.orderItems)) {
				for (OrderItem orderItem : order.orderItems) {
					if (orderItem.sentToKitchenPrinter) {
						throw new PosFailThrowable(PosFailType.PERMISSION_NOT_AVAILABLE_VOID_ORDER_PRINTED_ON_KITCHEN);
					}
				}
			}
			return service.getKitchenModule().getEmployeeObservable()
					.flatMap((rx.functions.Func1) ((rx.functions.Func1<Employee, Single>) employee -> requireCancelOrder(result, employee)));
		} else {
			return result;
		}
	}

	private Boolean applyStatusChange(final CachedOrder cachedOrder, final String orderId, final OrderStatus status, final Boolean assigned) throws Exception {
		cachedOrder.userSetNewStatus(orderId, status);
		saveAndSync(cachedOrder);
		return assigned;
	}

	private static Single requireCancelOrder(final Single result, final Employee employee) {
		if (!employee.hasFeature(FrontEndFeature.CancelOrder)) {
			throw new PosFailThrowable(PosFailType.PERMISSION_DENIED_VOID_ORDER);
		}
		return result;
	}

	private void notifyKitchenOnStatus(final OrderStatus status, final Order order, final Object _a) {
		if (status == OrderStatus.IN_PROGRESS) {
			if (AppSettings.isPrintKitchenAfterStart()) {
				service.getPrintModule().printOrder(order);
			}
		}
	}

	private CachedOrder findOrderById(final Order order) {
		return findCachedOrderById(order.orderId);
	}

	/**
	 * The item context loaded here is used only for the cached lookup and exceptionIfPaid. For a
	 * cached order, the Single handed back is the one from updateOrderItem.
	 */
	@Override
	public Single<Object> updateItemFlag(final OrderItem orderItem, final boolean coursedModifier, final Order order) {
		return loadItemOrderContext(orderItem)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> updateItemFlagInContext(orderItem, coursedModifier, order, context)))
				.doOnError(BuildFlags.errorHandler(orderItem.orderId))
				.compose(getOrderFunction());
	}

	/**
	 * Runs a full updateOrderItem with the requested coursed flag. That call does its own
	 * cashier check and context load.
	 */
	private Single updateItemFlagInContext(final OrderItem orderItem, final boolean coursedModifier, final Order order, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.updateItemFlag(orderItem, coursedModifier, order);
		}
		cachedOrder.exceptionIfPaid();

		boolean currentState = false;
		final List<OrderItem> orderItems = cachedOrder.order.orderItems;
		for (OrderItem storedItem : orderItems) {
			if (storedItem.orderItemId.equals(orderItem.orderItemId)) {
				currentState = storedItem.type == OrderItem.Type.SELECTED_FREE_ITEM;
				break;
			}
		}

		return updateOrderItem(orderItem, order, coursedModifier);
	}

	/**
	 * Replaces the item's modifiers with those built from the common DTOs, followed by those from
	 * the related DTOs, each bound to menuItem. A null DTO list adds nothing, so two null lists
	 * give an empty list.
	 */
	private void applyModifiers(final OrderItem orderItem, final MenuItem menuItem) {
		orderItem.modifiers = new ArrayList<>();
		if (orderItem.commonModifiers != null) {
			for (CommonModifierDto modifier : orderItem.commonModifiers) {
				orderItem.modifiers.add(new Modifier(modifier, menuItem));
			}
		}
		if (orderItem.relatedModifiers != null) {
			for (RelatedModifierDto modifier : orderItem.relatedModifiers) {
				orderItem.modifiers.add(new Modifier(modifier, menuItem));
			}
		}
	}

	/**
	 * Fetching an order for a store is remote only; a cached order id is rejected with
	 * NOT_ALLOWED_IN_OFFLINE.
	 */
	@Override
	public Single<Object> getOrderForStore(final String orderId, final Store store) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> getOrderForStoreInternal(orderId, store, assigned)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single getOrderForStoreInternal(final String orderId, final Store store, final Boolean assigned) {
		if (findCachedOrderById(orderId) != null) {
			throw new PosFailThrowable(PosFailType.NOT_ALLOWED_IN_OFFLINE);
		}

		return remoteRepository.getOrderForStore(orderId, store);
	}

	private CachedOrder findCachedOrderById(final String orderId) {
		return getCachedOrders().get(orderId);
	}

	/**
	 * For a cached order, moveWholeItem sets the seat on the stored item. Otherwise a clone with a
	 * new random id is added on the new seat, and the original keeps its seat. An id not in the
	 * order returns the caller's item with no save.
	 */
	@Override
	public Single<Object> assignItemToSeat(final OrderItem orderItem, final boolean moveWholeItem, final Seat seat) {
		return loadItemOrderContext(orderItem)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> assignItemToSeatInContext(orderItem, moveWholeItem, seat, context)))
				.doOnError(BuildFlags.errorHandler(orderItem.orderId))
				.compose(getOrderFunction());
	}

	private Single assignItemToSeatInContext(final OrderItem orderItem, final boolean moveWholeItem, final Seat seat, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.assignItemToSeat(orderItem, moveWholeItem, seat);
		}
		cachedOrder.exceptionIfPaid();

		final Order updateOrder = cachedOrder.order;
		final List<OrderItem> orderItems = updateOrder.orderItems;
		for (OrderItem storedItem : orderItems) {
			if (Utilities.equalsSafe(storedItem.orderItemId, orderItem.orderItemId)) {
				OrderItem seatItem = storedItem;
				if (moveWholeItem) {
					seatItem.seat = seat.number;
				} else {
					// The JSON round trip yields a separate object, so changing its seat and id
					// leaves the stored item as it was.
					seatItem = JsonUtils.fromJson(JsonUtils.toJson(storedItem), OrderItem.class);
					seatItem.seat = seat.number;
					seatItem.orderItemId = UUID.randomUUID().toString();
					updateOrder.orderItems.add(seatItem);
				}
				copyItemName(seatItem, context.order, context.menuItem);
				fixAndCalculate(context);
				saveAndSync(cachedOrder);

				return Single.just(Utilities.ignoreToken);
			}
		}

		return Single.just(orderItem);
	}

	/**
	 * Maps each cached item's id to its price: calculatedPrice when menu prices include tax,
	 * calculatedPriceWithoutTax otherwise, falling back to calculatedPrice when that is null.
	 * Available free items come from the cached order.
	 */
	@Override
	public Single<OrderInfo> getOrderInfo(final Order order) {
		return loadOrderContext(order.orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> getOrderInfoInContext(order, context)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single getOrderInfoInContext(final Order order, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.getOrderInfo(order);
		}

		final Map<String, BigDecimal> priceMap = new HashMap<>();
		final List<OrderItem> orderItems = cachedOrder.order.orderItems;
		for (OrderItem orderItem : orderItems) {
			final BigDecimal price;
			if (context.menuCacheTree.menuCache.priceIncludesTax) {
				price = orderItem.calculatedPrice;
			} else {
				price = orderItem.calculatedPriceWithoutTax;
			}
			// Example: prices exclude tax, calculatedPriceWithoutTax is null and calculatedPrice
			// is 10.00; the map stores 10.00 and the missing price is still logged as an
			// exception.
			priceMap.put(orderItem.orderItemId, price == null ? orderItem.calculatedPrice : price);

			if (price == null) {
				final String error = "Missing orderItem.calculatedPrice for order " + order.orderId + " and orderItem " + orderItem.orderItemId;
				AppLogger.logException(new PosFailThrowable(error));
			}
		}
		OrderInfo orderInfo = new OrderInfo(priceMap);
		orderInfo.availableFreeItems = cachedOrder.getAvailableFreeItems();

		return Single.just(orderInfo);
	}

	/**
	 * Lists the cached orders that are neither CLOSED nor VOID and pass the filter, sorted by
	 * COMPARATOR_BY_CREATED. There is no cashier check and no remote call.
	 */
	@Override
	public Single<List<Order>> getOrders(final OrdersFilter filter) {
		return Single.just("")
				.map(_a -> (List<Order>) collectActiveOrders(filter, _a))
				.compose(getOrderFunction());
	}

	/**
	 * The list holds the cached Order instances themselves, so callers see, and can change, live
	 * cached state.
	 */
	private List collectActiveOrders(final OrdersFilter filter, final String _a) {
		final List<Order> orders = new ArrayList<>();
		final Collection<CachedOrder> values = getCachedOrders().values();
		for (CachedOrder cachedOrder : values) {
			if (cachedOrder.order == null) {
				continue;
			}
			if (cachedOrder.order.status == OrderStatus.CLOSED || cachedOrder.order.status == OrderStatus.VOID) {
				continue;
			}
			if (filter.isPasses(cachedOrder.order)) {
				orders.add(cachedOrder.order);
			}
		}
		Collections.sort(orders, Order.COMPARATOR_BY_CREATED);
		AppLogger.logDebug(LOG_TAG, "getActiveLocalOrders return orders " + orders.size());
		return orders;
	}

	/**
	 * Builds receipts locally for a cached order or fetches them remotely. Then, on the scheduler,
	 * it renames a delivery discount, makes sure a menu tree is known, adjusts the subtotal when
	 * prices exclude tax, and fills the original surcharge fields. The tree is passed between
	 * steps through a Ref, because it comes either from the context or from a later load by
	 * storeId.
	 */
	@Override
	public Single<List<RestaurantOrderReceipt>> getReceipts(final String orderId, final String storeId) {
		final Ref<MenuCacheTree> menuCacheTreeRef = new Ref<>();

		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> fetchReceipts(menuCacheTreeRef, orderId, storeId, context)))
				.observeOn(scheduler)
				.doOnSuccess(receipts -> localizeDeliveryDiscount((List<RestaurantOrderReceipt>) receipts))
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<List, Single>) receipts -> ensureMenuForReceipts(menuCacheTreeRef, storeId, receipts)))
				.doOnSuccess(receipts -> adjustReceiptsForTax(menuCacheTreeRef, (List<RestaurantOrderReceipt>) receipts))
				.doOnSuccess(receipts -> fillReceiptSurcharges((List<RestaurantOrderReceipt>) receipts))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single fetchReceipts(final Ref<MenuCacheTree> menuCacheTreeRef, final String orderId, final String storeId, final CachedOrderContext context) {
		// Stores whatever tree the context carries; if that is null, ensureMenuForReceipts loads
		// one by storeId.
		menuCacheTreeRef.value = context.menuCacheTree;

		final CachedOrder cachedOrder = context.order;
		if (cachedOrder != null) {
			return Single.just(cachedOrder.getReceipts(context));
		} else {
			return remoteRepository.getReceipts(orderId, storeId);
		}

	}

	/**
	 * Only for the selected endpoint with id 0, renames receipt discounts named exactly "Free
	 * Delivery" to a localized label. Other endpoints and empty lists are left as they are.
	 */
	private static void localizeDeliveryDiscount(final List<RestaurantOrderReceipt> receipts) {
		if (ServerEndpoints.getSelected().id != 0) {
			return;
		}
		if (Utilities.isEmptyCollection(receipts)) {
			return;
		}

		for (int i = 0; i < receipts.size(); i++) {
			final RestaurantOrderReceipt receipt = receipts.get(i);
			if (Utilities.isEmptyCollection(receipt.discounts)) {
				continue;
			}

			for (int j = 0; j < receipt.discounts.size(); j++) {
				final RestaurantOrderReceipt.ReceiptDiscount discount = receipt.discounts.get(j);
				if ("Free Delivery".equals(discount.name)) {
					discount.name = "Беспл. доставка";
				}
			}
		}
	}

	/**
	 * With no tree and no storeId, the missing argument is logged and the receipts pass on
	 * unchanged, so adjustReceiptsForTax then skips the tax step.
	 */
	private Single ensureMenuForReceipts(final Ref<MenuCacheTree> menuCacheTreeRef, final String storeId, final List<RestaurantOrderReceipt> receipts) {
		if (menuCacheTreeRef.value == null) {
			if (storeId != null) {
				return service.getCacheModule().getMenuTree(storeId)
						.map(menuCacheTree -> setMenuTree(menuCacheTreeRef, receipts, menuCacheTree));
			} else {
				final PosFail fail = PosFail.fromMissingArgument("StoreId");
				AppLogger.logException(new PosFailThrowable(fail));
			}
		}
		return Single.just(receipts);
	}

	private static List setMenuTree(final Ref<MenuCacheTree> menuCacheTreeRef, final List<RestaurantOrderReceipt> receipts, final MenuCacheTree menuCacheTree) {
		menuCacheTreeRef.value = menuCacheTree;
		return receipts;
	}

	/**
	 * When prices exclude tax, subtracts each receipt's summed taxes from subTotal and adds back
	 * its surcharge taxes. Example: subTotal 110, taxes 8 and 2, and a surcharge tax of 1 give 110
	 * − 10 + 1 = 101. receipt.subTotal must be non-null here.
	 */
	private static void adjustReceiptsForTax(final Ref<MenuCacheTree> menuCacheTreeRef, final List<RestaurantOrderReceipt> receipts) {
		final MenuCacheTree menuCacheTree = menuCacheTreeRef.value;
		if (menuCacheTree != null && !menuCacheTree.menuCache.priceIncludesTax) {
			for (final RestaurantOrderReceipt receipt : receipts) {
				BigDecimal taxesTotal = BigDecimal.ZERO;
				if (!Utilities.isEmptyCollection(receipt.taxes)) {
					for (ReceiptTax tax : receipt.taxes) {
						taxesTotal = taxesTotal.add(tax.totalAmount);
					}
				}
				receipt.subTotal = receipt.subTotal.subtract(taxesTotal);

				if (!Utilities.isEmptyCollection(receipt.surchargeTaxes)) {
					for (ReceiptTax tax : receipt.surchargeTaxes) {
						receipt.subTotal = receipt.subTotal.add(tax.totalAmount);
					}
				}
			}
		}
	}

	/**
	 * Reads only the first receipt, so an empty list throws IndexOutOfBoundsException. A null
	 * surcharge or service fee is stored as zero in the original fields.
	 */
	private static void fillReceiptSurcharges(final List<RestaurantOrderReceipt> offlineReceipts) {
		final RestaurantOrderReceipt receipt = offlineReceipts.get(0);
		receipt.originalSurcharge = receipt.surcharge;
		if (receipt.originalSurcharge == null) {
			receipt.originalSurcharge = BigDecimal.ZERO;
		}
		receipt.originalServiceFee = receipt.serviceFee;
		if (receipt.originalServiceFee == null) {
			receipt.originalServiceFee = BigDecimal.ZERO;
		}
	}

	/**
	 * Permission checks run synchronously before any load: the forbid-payment setting first, then
	 * Refund for refunds or AcceptPayment otherwise, each returned as an error Single. A cached
	 * order with a gift-card tender, or with partial payment allowed, is synced first and paid
	 * remotely. Any other cached order records the attempt with onTryProcess and answers with the
	 * caller's paymentInfo.
	 */
	@Override
	public Single<BaseResponse<RequestTransaction.TransactionPaymentInfo>> createTransaction(final RequestTransaction transaction, final String orderId) {
		final Employee employee = service.getKitchenModule().currentEmployee();

		if (AppSettings.isForbidToPayment()) {
			return Single.error(new PosFailThrowable(PosFailType.PERMISSION_DENIED_FOR_PAYMENT));
		}
		if (transaction.paymentInfo.isRefund && !employee.hasFeature(FrontEndFeature.Refund)) {
			return Single.error(new PosFailThrowable(PosFailType.PERMISSION_DENIED_REFUND));
		} else if (!transaction.paymentInfo.isRefund && !employee.hasFeature(FrontEndFeature.AcceptPayment)) {
			return Single.error(new PosFailThrowable(PosFailType.PERMISSION_NOT_AVAILABLE_ACCEPT_PAYMENT));
		}

		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> createTransactionInContext(transaction, orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single createTransactionInContext(final RequestTransaction transaction, final String orderId, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder != null) {
			if (transaction.haveTender(PaidByStatus.GIFT_CARD) || AppSettings.isAllowPartialPayment()) {
				return withOrderSyncLock(cachedOrder, _a -> createTransactionRemote(transaction, orderId, _a));
			} else {
				cachedOrder.onTryProcess(transaction, context);
				return Single.just(new BaseResponse(transaction.paymentInfo));
			}
		}

		return remoteRepository.createTransaction(transaction, orderId);
	}

	private Single createTransactionRemote(final RequestTransaction transaction, final String orderId, final Object _a) {
		return remoteRepository.createTransaction(transaction, orderId);
	}

	/**
	 * For a cached order this always answers false. As a side effect, it increments the order's
	 * print-preorder count and syncs the order. Uncached orders ask the remote service.
	 */
	@Override
	public Single<Boolean> isOrderPaid(final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> isOrderPaidInContext(orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single isOrderPaidInContext(final String orderId, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.isOrderPaid(orderId);
		}

		if (context.order.order != null) {
			context.order.order.incrementPrintPreorderCount();
			saveAndSync(context.order);
		}

		return Single.just(new Object()).map(_ignored -> returnFalse(_ignored));
	}

	private static Boolean returnFalse(final Object _ignored) {
		return false;
	}

	/**
	 * Cached orders record the payment through onSaveTransaction and are synced; the response
	 * wraps a plain Object.
	 */
	@Override
	public Single<BaseResponse<Object>> submitPayment(final RequestTransaction.TransactionPaymentInfo paymentInfo, final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> submitPaymentInContext(paymentInfo, orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single submitPaymentInContext(final RequestTransaction.TransactionPaymentInfo paymentInfo, final String orderId, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder != null) {
			cachedOrder.onSaveTransaction(paymentInfo, context);

			saveAndSync(cachedOrder);

			return Single.just(new BaseResponse(new Object()));
		} else {
			return remoteRepository.submitPayment(paymentInfo, orderId);
		}
	}

	/**
	 * For a cached order, returns the menu's discounts for the menu item behind orderItemId in the
	 * caller's order, or for a null menu item when no item matches. Nothing is saved.
	 */
	@Override
	public Single<List<Discount>> tagOrder(final Order order, final String orderItemId) {
		return loadOrderContext(order.orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> tagOrderInContext(order, orderItemId, context)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single tagOrderInContext(final Order order, final String orderItemId, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.tagOrder(order, orderItemId);
		}

		MenuItem menuItem = null;
		if (order.orderItems != null) {
			for (OrderItem orderItem : order.orderItems) {
				if (orderItem.orderItemId.equals(orderItemId)) {
					menuItem = context.menuCacheTree.getMenuItemById(orderItem.menuItemId);
					break;
				}
			}
		}
		return Single.just(context.menuCacheTree.menuCache.getDiscounts(menuItem, false));
	}

	/**
	 * The work after the context load is done by DiscountPresenter.addDiscount, which receives
	 * this repository and the request.
	 */
	@Override
	public Single<Object> addDiscount(final AddDiscountRequest request) {
		return loadOrderContext(request.orderId)
				.flatMap(DiscountPresenter.addDiscount(this, request))
				.doOnError(BuildFlags.errorHandler(request.orderId))
				.compose(getOrderFunction());
	}

	/**
	 * Lists only the CLOSED cached orders that pass the filter, as live cached instances sorted by
	 * COMPARATOR_BY_CREATED.
	 */
	@Override
	public Single<List<Order>> searchOrders(final OrdersFilter filter) {
		return Single.just("")
				.map(_a -> (List<Order>) collectClosedOrders(filter, _a))
				.compose(getOrderFunction());
	}

	private List collectClosedOrders(final OrdersFilter filter, final String _a) {
		final List<Order> orders = new ArrayList<>();
		final Collection<CachedOrder> values = getCachedOrders().values();
		for (CachedOrder cachedOrder : values) {
			if (cachedOrder.order == null) {
				continue;
			}
			if (cachedOrder.order.status != OrderStatus.CLOSED) {
				continue;
			}
			if (filter.isPasses(cachedOrder.order)) {
				orders.add(cachedOrder.order);
			}
		}
		Collections.sort(orders, Order.COMPARATOR_BY_CREATED);
		return orders;
	}

	/**
	 * For a cached order nothing is removed. Items whose ids are in idList are marked
	 * sentToKitchenPrinter, and the order is synced.
	 */
	@Override
	public Single<Object> removeOrderItems(final String orderId, final List<String> idList) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> removeOrderItemsInContext(orderId, idList, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single removeOrderItemsInContext(final String orderId, final List idList, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.removeOrderItems(orderId, idList);
		}

		final List<OrderItem> orderItems = context.order.order.orderItems;
		if (orderItems != null) {
			for (final OrderItem orderItem : orderItems) {
				if (idList.contains(orderItem.orderItemId)) {
					orderItem.sentToKitchenPrinter = true;
				}
			}
		}

		saveAndSync(context.order);

		return Single.just(context);
	}

	/**
	 * Defers building the work until subscription, so the cached map is read on the scheduler
	 * thread.
	 */
	@Override
	public Single<Object> reset() {
		return Single.defer(() -> syncUnsyncedOrders())
				.compose(getOrderFunction());
	}

	/**
	 * Force-syncs only the unsynced orders that are paid, refunded or void, one after another. A
	 * failure shows the sync-error dialog, whose subscriber decides how that step ends; an error
	 * that still comes out of it stops the remaining steps. With nothing selected, the result is
	 * ignoreToken.
	 */
	@SuppressWarnings("unchecked")
	private Single syncUnsyncedOrders() throws Exception {
		final Collection<CachedOrder> cachedOrders = getCachedOrders().values();

		final List<Single> syncObs = new ArrayList<>();

		for (final CachedOrder cachedOrder : cachedOrders) {
			if (cachedOrder.synced) {
				continue;
			}
			if (cachedOrder.order.isPaidOrRefunded() || cachedOrder.order.isVoid()) {
				final Single syncSub = Single.create((Single.OnSubscribe<Object>) _k -> forceSync(cachedOrder, _k))
						.subscribeOn(scheduler)
						.onErrorResumeNext(throwable -> syncErrorFlow(cachedOrder, throwable));
				syncObs.add(syncSub);
			}
		}

		if (syncObs.isEmpty()) {
			return Single.just(Utilities.ignoreToken);
		} else {
			Single job = Single.just("");
			for (final Single observable : syncObs) {
				// Each flatMap subscribes to the next order's Single only after the previous one
				// succeeds, and the chain's value is the last Single's value.
				job = job.flatMap((rx.functions.Func1<Object, Single>) _ignore -> passObservableE(observable, _ignore));
			}
			return job;
		}
	}

	private void forceSync(final CachedOrder cachedOrder, final SingleSubscriber _k) {
		requestSync(cachedOrder, _k, true);
	}

	private static Single syncErrorFlow(final CachedOrder cachedOrder, final Throwable throwable) {
		return Single.create((Single.OnSubscribe<Object>) subscriber -> reportSyncError(throwable, cachedOrder, subscriber));
	}

	private static void reportSyncError(final Throwable throwable, final CachedOrder cachedOrder, final SingleSubscriber subscriber) {
		AlertDialogHelper.showOrderSyncError(subscriber, throwable, cachedOrder);
	}

	private static Single passObservableE(final Single observable, final Object _ignore) {
		return observable;
	}

	@Override
	public Single<List<OrderStatusChange>> getOrderStatusHistory(final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> getOrderStatusHistoryInContext(orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	/**
	 * Cached orders answer from their own status history without any remote call.
	 */
	private Single getOrderStatusHistoryInContext(final String orderId, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.getOrderStatusHistory(orderId);
		}
		return Single.just(context.order.getOrderStatusHistory());
	}

	/**
	 * Voiding always ends in the remote call. A cached order is first checked with exceptionIfPaid
	 * and forced to the server under the sync lock.
	 */
	@Override
	public Single<Object> voidOrder(final Order order) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> voidOrderInContext(order, assigned)))
				.doOnError(BuildFlags.errorHandler(order.orderId))
				.compose(getOrderFunction());
	}

	private Single voidOrderInContext(final Order order, final Boolean assigned) {
		final CachedOrder cachedOrder = findCachedOrderById(order.orderId);
		final Single remoteResult = remoteRepository.voidOrder(order);
		if (cachedOrder == null) {
			return remoteResult;
		} else {
			cachedOrder.exceptionIfPaid();

			return withOrderSyncLock(cachedOrder, _ignore -> passObservableD(remoteResult, _ignore));
		}
	}

	private static Single passObservableD(final Single remoteResult, final Object _ignore) {
		return remoteResult;
	}

	/**
	 * Items are always read from the server. A cached order is forced to the server under the sync
	 * lock first.
	 */
	@Override
	public Single<List<OrderItem>> getOrderItems(final String orderId) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> getOrderItemsInContext(orderId, assigned)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single getOrderItemsInContext(final String orderId, final Boolean assigned) {
		final CachedOrder cachedOrder = findCachedOrderById(orderId);
		final Single remoteResult = remoteRepository.getOrderItems(orderId);
		if (cachedOrder == null) {
			return remoteResult;
		} else {
			return withOrderSyncLock(cachedOrder, _ignore -> passObservableC(remoteResult, _ignore));
		}
	}

	private static Single passObservableC(final Single remoteResult, final Object _ignore) {
		return remoteResult;
	}

	/**
	 * Resets the local order number counter, so the next offline order is numbered 1.
	 */
	@Override
	public void release() {
		AppSettings.putIntSetting("NEXT_LOCAL_ORDER_NUMBER", 1);
	}

	/**
	 * Computes tender fees offline for cached and uncached orders alike. The menu context for
	 * referenceId is zipped with the receipts for orderId, which getReceipts may fetch remotely.
	 * The first receipt, the context and every argument go into a NativeCalcTenderFeesRequest for
	 * OfflineCalculator.
	 */
	@Override
	public Single<List<TenderFee>> calculateTenderFees(final BigDecimal orderAmountOverride,
												  final String orderId,
												  final String referenceId,
												  final boolean isSplit,
												  final boolean checkCustomerExistence,
												  final List<RequestTransaction.TenderParams> existTenders,
												  final boolean useOrderPrice,
												  final String storeId,
												  final boolean askCustomerForServiceFee,
												  final BigDecimal orderAmountFromPayments,
												  final BigDecimal tipAmount) {
		return getMenuContext(referenceId)
				.zipWith(getReceipts(orderId, referenceId), (context, receipts) -> pairContextWithReceipt(context, receipts))
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<androidx.core.util.Pair, Single>) pair -> calculateTenderFeesOffline(orderAmountOverride, orderId, referenceId, isSplit,
						checkCustomerExistence, existTenders, useOrderPrice, storeId,
						askCustomerForServiceFee, orderAmountFromPayments, tipAmount, pair)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	/**
	 * Takes only the first receipt; an empty list throws here.
	 */
	private static androidx.core.util.Pair pairContextWithReceipt(final CachedOrderContext context, final List<RestaurantOrderReceipt> receipts) {
		return new androidx.core.util.Pair<>(context, receipts.get(0));
	}

	private static Single calculateTenderFeesOffline(final BigDecimal orderAmountOverride,
												final String orderId,
												final String referenceId,
												final boolean isSplit,
												final boolean checkCustomerExistence,
												final List<RequestTransaction.TenderParams> existTenders,
												final boolean useOrderPrice,
												final String storeId,
												final boolean askCustomerForServiceFee,
												final BigDecimal orderAmountFromPayments,
												final BigDecimal tipAmount,
												final androidx.core.util.Pair pair) {
		final CachedOrderContext context = (CachedOrderContext) pair.first;
		final RestaurantOrderReceipt receipt = (RestaurantOrderReceipt) pair.second;

		final NativeCalcTenderFeesRequest request = new NativeCalcTenderFeesRequest(orderAmountOverride, orderId, referenceId,
				isSplit, checkCustomerExistence, receipt, existTenders, context.menuCacheTree, useOrderPrice, storeId,
				askCustomerForServiceFee, orderAmountFromPayments, tipAmount);

		final List<TenderFee> tenderFees = OfflineCalculator.getInstance().calcTenderFees(context, request);

		return Single.just(tenderFees);
	}

	/**
	 * Take-out changes are made remotely. A cached order is forced to the server under the sync
	 * lock first.
	 */
	@Override
	public Single<?> addToTakeOut(final AddToTakeOutRequest request) {
		return loadOrderContext(request.orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> addToTakeOutInContext(request, context)))
				.doOnError(BuildFlags.errorHandler(request.orderId))
				.compose(getOrderFunction());
	}

	private Single addToTakeOutInContext(final AddToTakeOutRequest request, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.addToTakeOut(request);
		}
		return withOrderSyncLock(context.order, _ignore -> addToTakeOutRemote(request, _ignore));
	}

	private Single addToTakeOutRemote(final AddToTakeOutRequest request, final Object _ignore) {
		return remoteRepository.addToTakeOut(request);
	}

	/**
	 * For a cached order, splits it by seat instead of calling the server, and answers
	 * ignoreToken.
	 */
	@Override
	public Single<Object> unlockOrder(final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> unlockOrderInContext(orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single unlockOrderInContext(final String orderId, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.unlockOrder(orderId);
		}
		splitOrderBySeat(context);
		return Single.just(Utilities.ignoreToken);
	}

	/**
	 * TransferItem is checked synchronously. Same source and target ids return ignoreToken with no
	 * change. An uncached source goes remote, after first syncing the target when the target is
	 * cached. For a cached source, a cached target takes the items locally, an uncached target
	 * triggers a source sync followed by the remote call, and a null target moves the items to a
	 * new local order on targetFloorTableId.
	 */
	@Override
	public Single<Object> splitOrder(final String sourceOrderId, final List<String> idList, final String targetOrderId, final String targetFloorTableId) {
		if (!service.getKitchenModule().currentEmployee().hasFeature(FrontEndFeature.TransferItem)) {
			return Single.error(new PosFailThrowable(PosFailType.PERMISSION_NOT_AVAILABLE_TRANSFER_ITEM));
		}

		return loadOrderContext(sourceOrderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> splitOrderInContext(sourceOrderId, targetOrderId, idList, targetFloorTableId, context)))
				.doOnError(BuildFlags.errorHandler(sourceOrderId))
				.compose(getOrderFunction());
	}

	private Single splitOrderInContext(final String sourceOrderId, final String targetOrderId, final List<String> idList, final String targetFloorTableId, final CachedOrderContext context) {
		if (sourceOrderId.equals(targetOrderId)) {
			return Single.just(Utilities.ignoreToken);
		}
		// Built once before the branches and reused by every remote path below.
		final Single remoteResultFuture = remoteRepository.splitOrder(sourceOrderId, idList, targetOrderId, targetFloorTableId);

		if (context.order == null) {
			if (targetOrderId != null) {
				return loadOrderContext(targetOrderId)
						.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) targetContext -> passObservableOrFallback(remoteResultFuture, targetContext)));
			} else {
				return remoteResultFuture;
			}
		}

		context.order.exceptionIfPaid();

		if (targetOrderId != null) {
			return loadOrderContext(targetOrderId)
					.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) targetContext -> moveItemsToOrder(context, remoteResultFuture, idList, targetFloorTableId, targetContext)));
		} else {
			return moveItemsToOrderDeferred(context, idList, null, targetFloorTableId);
		}
	}

	private Single passObservableOrFallback(final Single remoteResultFuture, final CachedOrderContext targetContext) {
		if (targetContext.order == null) {
			return remoteResultFuture;
		} else {
			return withOrderSyncLock(targetContext.order, _ignore -> passObservableB(remoteResultFuture, _ignore));
		}
	}

	private static Single passObservableB(final Single remoteResult, final Object _ignore) {
		return remoteResult;
	}

	/**
	 * An uncached target means the cached source must reach the server before the remote split
	 * runs.
	 */
	private Single moveItemsToOrder(final CachedOrderContext context, final Single remoteResultFuture, final List<String> idList, final String targetFloorTableId, final CachedOrderContext targetContext) {
		if (targetContext.order == null) {
			return withOrderSyncLock(context.order, _ignore -> passObservable(remoteResultFuture, _ignore));
		} else {
			return moveItemsToOrderDeferred(context, idList, targetContext, targetFloorTableId);
		}
	}

	private static Single passObservable(final Single remoteResult, final Object _ignore) {
		return remoteResult;
	}

	@Override
	public Single<Object> updateCourse(final UpdateCourseInItemsRequest request, final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> updateCourseInContext(request, orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	/**
	 * Cached orders update item courses in place; the result is ignoreToken.
	 */
	private Single updateCourseInContext(final UpdateCourseInItemsRequest request, final String orderId, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.updateCourse(request, orderId);
		}

		applyCourseUpdates(context, request);
		return Single.just(Utilities.ignoreToken);
	}

	/**
	 * Gift cards are added remotely. A cached order is checked with exceptionIfPaid and forced to
	 * the server under the sync lock first.
	 */
	@Override
	public Single<OrderItem> addGiftCard(final GiftCardOrderItem item) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> addGiftCardInContext(item, assigned)))
				.doOnError(BuildFlags.errorHandler(item.orderId))
				.compose(getOrderFunction());
	}

	private Single addGiftCardInContext(final GiftCardOrderItem item, final Boolean assigned) {
		final CachedOrder orderContext = findCachedOrderById(item.orderId);

		if (orderContext == null) {
			return remoteRepository.addGiftCard(item);
		} else {
			orderContext.exceptionIfPaid();

			return withOrderSyncLock(orderContext, _ignore -> addGiftCardRemote(item, _ignore));
		}
	}

	private Single addGiftCardRemote(final GiftCardOrderItem item, final Object _ignore) {
		return remoteRepository.addGiftCard(item);
	}

	/**
	 * Same flow as addGiftCard, for changing a gift card amount.
	 */
	@Override
	public Single<OrderItem> addGiftCardAmount(final GiftCardOrderItem item, final BigDecimal amount) {
		return ensureCashierAssigned()
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) assigned -> addGiftCardAmountInContext(item, amount, assigned)))
				.doOnError(BuildFlags.errorHandler(item.orderId))
				.compose(getOrderFunction());
	}

	private Single addGiftCardAmountInContext(final GiftCardOrderItem item, final BigDecimal amount, final Boolean assigned) {
		final CachedOrder orderContext = findCachedOrderById(item.orderId);
		if (orderContext == null) {
			return remoteRepository.addGiftCardAmount(item, amount);
		} else {
			orderContext.exceptionIfPaid();

			return withOrderSyncLock(orderContext, _ignore -> addGiftCardAmountRemote(item, amount, _ignore));
		}
	}

	private Single addGiftCardAmountRemote(final GiftCardOrderItem item, final BigDecimal amount, final Object _ignore) {
		return remoteRepository.addGiftCardAmount(item, amount);
	}

	/**
	 * For a cached order this sets partySize. Values outside 1..1000 throw INVALID_PARTY_SIZE: 0
	 * and 1001 are rejected, while 1 and 1000 pass.
	 */
	@Override
	public Single<Object> setOrderCourse(final String orderId, final int partySize) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> setOrderCourseInContext(orderId, partySize, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single setOrderCourseInContext(final String orderId, final int partySize, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.setOrderCourse(orderId, partySize);
		}

		if (partySize > 1000 || partySize < 1) {
			throw new PosFailThrowable(PosFailType.INVALID_PARTY_SIZE);
		}

		cachedOrder.order.partySize = partySize;
		saveAndSync(cachedOrder);

		return Single.just(Utilities.ignoreToken);
	}

	/**
	 * A non-null changeFrom is allowed only with CASH. A null changeFrom is accepted with any
	 * payment type and clears the stored value.
	 */
	@Override
	public Single<Object> changeWantPayBy(final ChangeWantPayByRequest request, final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> changeWantPayByInContext(request, orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single changeWantPayByInContext(final ChangeWantPayByRequest request, final String orderId, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.changeWantPayBy(request, orderId);
		}

		if (request.changeFrom != null && request.wantPayBy != PaymentType.CASH) {
			throw new PosFailThrowable(PosFailType.INVALID_WANT_PAY_BY_CHANGE_FROM_COMBINATION);
		}
		cachedOrder.order.wantPayBy = request.wantPayBy;
		cachedOrder.order.changeFrom = request.changeFrom;

		saveAndSync(cachedOrder);

		return Single.just(Utilities.ignoreToken);
	}

	/**
	 * Fire-and-forget. It records orderId as pending on the scheduler and, only the first time,
	 * loads a menu context and has OfflineCalculator load the menu, provided offline creation is
	 * on or tender-fee calculation is not disabled. orderId is passed to getMenuContext in the
	 * storeId position. Both outcomes are only logged.
	 */
	@Override
	public void evictOrder(final String orderId) {
		Single.fromCallable(() -> markPending(orderId))
				.subscribeOn(scheduler)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<Boolean, Single>) firstTime -> warmUpOrderMenu(orderId, firstTime)))
				.subscribe(OrderRepositoryLocal::logMenuWarmed,
						(rx.functions.Action1<Throwable>) OrderRepositoryLocal::logMenuWarmFailure);
	}

	private Single warmUpOrderMenu(final String orderId, final Boolean firstTime) {
		if (firstTime && (AppSettings.isCreateNewOrdersInOfflineMode() || !AppSettings.isDisableTenderFeeCalculation())) {
			return getMenuContext(orderId)
					.doOnSuccess(OrderRepositoryLocal::loadMenuCache);
		} else {
			return Single.just("");
		}
	}

	/**
	 * HashSet.add returns true only the first time an id is seen; this runs on the scheduler
	 * thread.
	 */
	private Boolean markPending(final String orderId) throws Exception {
		return pendingOrderIds.add(orderId);
	}

	private static void logMenuWarmed(final Object r) {
		AppLogger.logDebug("warmed up menu");
	}

	private static void logMenuWarmFailure(final Throwable throwable) {
		AppLogger.logDebug("failed to warm up menu");
		AppLogger.logException(throwable);
	}

	private static void loadMenuCache(final CachedOrderContext context) {
		final long nowMillis = SystemClock.elapsedRealtime();
		OfflineCalculator.getInstance().loadMenu(context, nowMillis);
	}

	/**
	 * For a cached order, rewrites the order state's tax-exempt item list; the TETL feature is
	 * required. An empty orderItemIds means all items. Example with items A, B, C and ids [B]:
	 * exempt gives [B], not exempt gives [A, C]. Empty ids with exempt false gives [].
	 */
	@Override
	public Single<Object> voidOrderItems(final String orderId, final List<String> orderItemIds, final boolean exempt) {
		if (!service.getKitchenModule().currentEmployee().hasFeature(FrontEndFeature.TETL)) {
			return Single.error(new PosFailThrowable(PosFailType.PERMISSION_DENIED_TAX_EXEMPT));
		}

		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> voidOrderItemsInContext(orderItemIds, orderId, exempt, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single voidOrderItemsInContext(final List<String> orderItemIds, final String orderId, final boolean exempt, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;

		// A copy, so adding every item id below never changes the caller's list.
		final List<String> targetItemIds = new ArrayList<>(orderItemIds);

		if (cachedOrder == null) {
			return remoteRepository.voidOrderItems(orderId, targetItemIds, exempt);
		}

		final List<OrderItem> orderItems = cachedOrder.order.orderItems;
		if (orderItems != null && targetItemIds.isEmpty()) {
			for (final OrderItem orderItem : orderItems) {
				targetItemIds.add(orderItem.orderItemId);
			}
		}

		if (exempt) {
			cachedOrder.state.taxExemptOrderItems = targetItemIds;
		} else {
			cachedOrder.state.taxExemptOrderItems = new ArrayList<>();

			if (orderItems != null) {
				for (final OrderItem orderItem : orderItems) {
					if (!targetItemIds.contains(orderItem.orderItemId)) {
						cachedOrder.state.taxExemptOrderItems.add(orderItem.orderItemId);
					}
				}
			}
		}

		fixAndCalculate(context);
		saveAndSync(cachedOrder);

		return Single.just(Utilities.ignoreToken);
	}

	/**
	 * Delegates entirely to DiscountPresenter.splitOrderById with this repository.
	 */
	@Override
	public Single<Object> finishOrder(final String orderId) {
		return DiscountPresenter.splitOrderById(this, orderId)
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	/**
	 * Same text that keyPrefix starts with; getCachedOrders uses it to recognize the stored order
	 * maps of any tenant.
	 */
	private static final String ORDERS_MAP_KEY = "orpco_";

	/**
	 * Upper bound for the forced sync in withOrderSyncLock; after it, the dependent remote call is
	 * abandoned with a timeout error.
	 */
	private static final long SYNC_TIMEOUT = 20_000L; // 20 seconds

	/**
	 * Sets the course of each matching item and skips ids not in the order. There is no
	 * recalculation before the sync.
	 */
	private void applyCourseUpdates(final CachedOrderContext context, final UpdateCourseInItemsRequest request) {
		final CachedOrder cachedOrder = context.order;
		final Order order = cachedOrder.order;

		for (final UpdateCourseInItemsRequest.UpdateCourse coursedItem : request.coursedItems) {
			for (final OrderItem orderItem : order.orderItems) {
				if (orderItem.orderItemId.equals(coursedItem.orderItemId)) {
					orderItem.course = coursedItem.course;
					break;
				}
			}
		}

		saveAndSync(cachedOrder);
	}

	/**
	 * Wrapping the move in flatMap delays it until subscription, so nothing changes if the caller
	 * never subscribes.
	 */
	private Single<Object> moveItemsToOrderDeferred(final CachedOrderContext context,
											   final List<String> orderItemIds,
											   final CachedOrderContext targetContext,
											   final String targetFloorTableId) {
		return Single.just(Utilities.ignoreToken)
				.flatMap((rx.functions.Func1<Object, Single<? extends Object>>) _ignored -> moveItemsToOrderNow(context, orderItemIds, targetContext, targetFloorTableId, _ignored));
	}

	/**
	 * Removes the listed items from the source, recalculates and syncs it. Then either the items
	 * get the target's orderId and are appended to the target order, or, with no target context,
	 * the floor tables are loaded and a new order is built on targetFloorTableId. Ids not in the
	 * source are ignored.
	 */
	private Single moveItemsToOrderNow(final CachedOrderContext context,
								  final List<String> orderItemIds,
								  final CachedOrderContext targetContext,
								  final String targetFloorTableId,
								  final Object _ignored) {
		final List<OrderItem> orderItems = context.order.order.orderItems;
		final List<OrderItem> moveOrderItems = new ArrayList<>();

		for (final OrderItem orderItem : orderItems) {
			if (orderItemIds.contains(orderItem.orderItemId)) {
				moveOrderItems.add(orderItem);
			}
		}
		// The source's sync request is sent before the target holds the items.
		orderItems.removeAll(moveOrderItems);
		fixAndCalculate(context);

		saveAndSync(context.order);

		if (targetContext != null) {
			for (int i = moveOrderItems.size() - 1; i >= 0; i--) {
				moveOrderItems.get(i).orderId = targetContext.order.order.orderId;
			}
			targetContext.order.order.orderItems.addAll(moveOrderItems);
			fixAndCalculate(targetContext);
			saveAndSync(targetContext.order);

			return Single.just(_ignored);
		}

		return service.getKitchenModule().floorTables().observeOn(scheduler)
				.doOnSuccess(tables -> moveItemsToNewTable(targetFloorTableId, context, moveOrderItems, tables));
	}

	/**
	 * Creates a new offline dine-in order with a random id and the source's store, gives it the
	 * moved items and the matched table, recalculates with the source's menu and employee, adds it
	 * to the map and syncs it. An unknown table id throws TABLE_NOT_FOUND after the items have
	 * already left the source.
	 */
	private void moveItemsToNewTable(final String targetFloorTableId,
									 final CachedOrderContext context,
									 final List<OrderItem> moveOrderItems,
									 final List<FloorTable> tables) {
		FloorTable targetTable = null;
		for (final FloorTable table : tables) {
			if (table.tableId.equals(targetFloorTableId)) {
				targetTable = table;
				break;
			}
		}
		if (targetTable == null) {
			throw new PosFailThrowable(PosFailType.TABLE_NOT_FOUND);
		}

		final CachedOrder target = newCachedOrder(UUID.randomUUID().toString(), OrderType.DINE_IN, new Store(context.order.order.storeName, context.order.order.storeId));

		for (int i = moveOrderItems.size() - 1; i >= 0; i--) {
			moveOrderItems.get(i).orderId = target.order.orderId;
		}

		target.order.orderItems.addAll(moveOrderItems);
		target.order.table = targetTable;

		fixAndCalculate(new CachedOrderContext(target, context.menuCacheTree, null, context.currentEmployee));

		getCachedOrders().put(target.order.orderId, target);

		saveAndSync(target);
	}

	/**
	 * Keeps the lowest seat's items in the original order and moves each other seat's items into a
	 * new offline dine-in order on the same table. Example: items on seats 3, 1, 1, 2 keep seat 1
	 * and create orders for seats 2 and 3. An order with one distinct seat throws
	 * ALL_ITEMS_ON_ONE_SEAT; an order with no items throws at seatsList.get(0).
	 */
	private void splitOrderBySeat(final CachedOrderContext context) {
		final Order order = context.order.order;
		if (order.isPaidOrRefunded()) {
			throw new PosFailThrowable(PosFailType.ORDER_IS_PAID);
		}

		final List<OrderItem> orderItems = order.orderItems;
		final Set<Integer> allSeats = new HashSet<>();
		for (final OrderItem orderItem : orderItems) {
			allSeats.add(orderItem.seat);
		}

		final List<Integer> seatsList = new ArrayList<>(allSeats);
		Collections.sort(seatsList, Integer::compare);

		if (seatsList.size() == 1) {
			throw new PosFailThrowable(PosFailType.ALL_ITEMS_ON_ONE_SEAT);
		}

		final int mainSeat = seatsList.get(0);

		for (final Integer seat : seatsList) {
			if (mainSeat == seat.intValue()) {
				continue;
			}

			final CachedOrder target = newCachedOrder(UUID.randomUUID().toString(), OrderType.DINE_IN, new Store(order.storeName, order.storeId));

			for (final OrderItem orderItem : orderItems) {
				if (seat.intValue() == orderItem.seat) {
					orderItem.orderId = target.order.orderId;
					target.order.orderItems.add(orderItem);
				}
			}
			target.order.table = order.table;

			fixAndCalculate(new CachedOrderContext(target, context.menuCacheTree, null, context.currentEmployee));
			getCachedOrders().put(target.order.orderId, target);

			// The new orders are saved in the map and notified, but no sync is requested for them
			// here. The post runs after this method returns.
			handler.post(() -> saveOrderUpdate(target));
		}

		order.orderItems = new ArrayList<>();
		for (final OrderItem orderItem : orderItems) {
			if (orderItem.seat == mainSeat) {
				order.orderItems.add(orderItem);
			}
		}

		fixAndCalculate(context);

		// One save covers the new orders and the trimmed source.
		saveCachedOrders();

		handler.post(() -> saveOrderContextUpdate(context));
	}

	private void saveOrderUpdate(final CachedOrder cachedOrder) {
		postOrderUpdate(cachedOrder);
	}

	private void saveOrderContextUpdate(final CachedOrderContext context) {
		postOrderUpdate(context.order);
	}

	/**
	 * Lets ClearLocalOrdersResult handle each cached order, then empties and saves the map.
	 * Unsynced orders are discarded without a sync.
	 */
	@Override
	public Single<ClearLocalOrdersResult> clearLocalOrders() {
		return Single.just("")
				.map(_a -> clearLocalOrdersNow(_a))
				.compose(getOrderFunction());
	}

	private ClearLocalOrdersResult clearLocalOrdersNow(final String _a) {
		final Map<String, CachedOrder> cachedOrders = getCachedOrders();
		final Collection<CachedOrder> values = cachedOrders.values();

		final ClearLocalOrdersResult result = new ClearLocalOrdersResult();

		for (final CachedOrder cachedOrder : values) {
			result.handle(cachedOrder);
		}

		cachedOrders.clear();
		saveCachedOrders();

		AppLogger.logDebug(LOG_TAG, "clearLocalOrders cleared " + values.size());

		return result;
	}

	/**
	 * For a cached order, calls cancelPayment and syncs; nothing is printed here.
	 */
	@Override
	public Single<Object> sendToKitchen(final String orderId) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> sendToKitchenInContext(orderId, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single sendToKitchenInContext(final String orderId, final CachedOrderContext context) {
		if (context.order == null) {
			return remoteRepository.sendToKitchen(orderId);
		} else {
			context.order.cancelPayment();
			saveAndSync(context.order);

			return Single.just(context);
		}
	}

	/**
	 * Cached orders apply the promo code through DiscountPresenter.applyPromoCode with the loaded
	 * context.
	 */
	@Override
	public Single<Object> setOrderFlag(final String orderId, final String promoCode, final boolean withItems) {
		return loadOrderContext(orderId)
				.flatMap((rx.functions.Func1) ((rx.functions.Func1<CachedOrderContext, Single>) context -> setOrderFlagInContext(orderId, promoCode, withItems, context)))
				.doOnError(BuildFlags.errorHandler(orderId))
				.compose(getOrderFunction());
	}

	private Single setOrderFlagInContext(final String orderId, final String promoCode, final boolean withItems, final CachedOrderContext context) {
		final CachedOrder cachedOrder = context.order;
		if (cachedOrder == null) {
			return remoteRepository.setOrderFlag(orderId, promoCode, withItems);
		} else {
			return DiscountPresenter.applyPromoCode(this, context, cachedOrder, promoCode, withItems);
		}
	}

	/**
	 * Builds a NEW, unpaid, offline order and takes the next local number from settings, storing
	 * the increment at once, so the number stays used even if the order is discarded. Example:
	 * counter 7 gives number 7 and stores 8. A null store leaves storeId and storeName unset.
	 */
	private CachedOrder newCachedOrder(final String orderId, final OrderType type, final Store store) {
		Order order = new Order();
		order.number = AppSettings.getIntSetting("NEXT_LOCAL_ORDER_NUMBER", 1);
		AppSettings.putIntSetting("NEXT_LOCAL_ORDER_NUMBER", order.number + 1);
		order.paymentStatus = PaymentStatus.NOT_PAID_NOT_REFUNDED;
		order.paidBy = PaidByStatus.NOT_SELECTED;
		order.orderId = orderId;
		order.orderItems = new ArrayList<>(0);
		order.type = type;
		order.status = OrderStatus.NEW;
		order.created = Clock.now();
		if (store != null) {
			order.storeId = store.id;
			order.storeName = store.getNameSafe();
		}
		order.isOffline = true;

		return CachedOrder.fromNewOrder(order);
	}

	/**
	 * The transformer subscribes the chain on the handler scheduler and delivers results on the
	 * Android main thread. The unchecked generic return lets one cached instance serve every
	 * element type.
	 */
	public <T> Single.Transformer<T, T> getOrderFunction() {
		if (orderFunction == null) {
			orderFunction = this::observeOnMain;
		}
		return orderFunction;
	}

	private Object observeOnMain(final Object orderObservable) {
		return ((Single) orderObservable)
				.subscribeOn(scheduler)
				.observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
	}

	/**
	 * Only SYNC_OFFLINE_ORDERS triggers work: a non-forced retry of the pending orders.
	 */
	@Override
	public void didReceivedNotification(final int id, final Object... args) {
		if (id == NotificationCenter.SYNC_OFFLINE_ORDERS) {
			syncPendingOrders(false, false);
		}
	}

	/**
	 * Requests a sync for each unsynced order that wants one, or for every unsynced order when
	 * force is true. With alreadyOnHandler true, orders that still hold a syncSub are skipped.
	 * Called off the handler thread, it reposts itself there.
	 */
	private void syncPendingOrders(final boolean alreadyOnHandler, final boolean force) {
		if (Looper.myLooper() != handler.getLooper()) {
			handler.post(() -> syncPendingOrdersDeferred(alreadyOnHandler, force));
			return;
		}

		final Collection<CachedOrder> values = getCachedOrders().values();

		for (final CachedOrder cachedOrder : values) {
			if (cachedOrder.synced) {
				continue;
			}

			if (alreadyOnHandler && cachedOrder.syncSub != null) {
				continue;
			}

			if (cachedOrder.wantSync() || force)
				requestSync(cachedOrder, null, force);
		}
	}

	private void syncPendingOrdersDeferred(final boolean alreadyOnHandler, final boolean force) {
		syncPendingOrders(alreadyOnHandler, force);
	}

}
