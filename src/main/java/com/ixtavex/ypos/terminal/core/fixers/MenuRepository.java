/*
 * Loads a store's menu tree and keeps it in two places: a synchronized in-memory map keyed by
 * store id, and versioned JSON in app settings. getMenuTree looks in memory first, then at the
 * stored JSON. It keeps that JSON only when its version matches and it was created later than the
 * time from getServerTime; otherwise it zips three API calls (menu, store local date-time,
 * discounts and markups) into one bundle, builds the tree and stores it in both places. Inventory
 * changes edit the in-memory item, post sold-out or available notifications on the main thread,
 * and write the tree back to settings after a 15 second delay. clearAllCaches, onLogout and
 * refreshMenu drop cached trees, and refreshMenu then fetches a fresh tree and announces the
 * store's menu update.
 */
package com.ixtavex.ypos.terminal.core.fixers;

import com.ixtavex.ypos.terminal.common.misc.DelayedHandler;
import com.ixtavex.ypos.terminal.common.misc.MenuBundle;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.LocalStoreDateTimeInfo;
import com.ixtavex.ypos.terminal.core.models.MenuCategory;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCache;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheWCFDict;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import retrofit2.Call;
import rx.Scheduler;
import rx.Single;

/*
    The repository with processing and caching menu tree from API server.
    Uses RxJava
 */
public class MenuRepository {

    /**
     * Stamped on every tree saved by parseMenuResponse; a stored cache whose version differs is
     * deleted on load and the menu is fetched again.
     */
    private static int CACHE_VERSION = 24;

    private final Scheduler ioScheduler = ThreadUtils.ioScheduler();
    private final PosSession services;

    /**
     * Maps store id to tree. Single get, put and remove calls are synchronized by the wrapper, but
     * iterating its key set must hold the map's own lock, as doClearAllCaches does.
     */
    private Map<String, MenuCacheTree> treesByStore = Collections.synchronizedMap(new HashMap<>());

    private final DelayedHandler debouncer = ThreadUtils.mainDelayedHandler();
    /**
     * Token object passed to the delayed handler with each deferred save.
     */
    private Object lock = new Object();

    public MenuRepository(PosSession services) {
        this.services = services;
    }

    /** The same as getMenuTree. */
    public Single<MenuCacheTree> getMenuCacheTree(String storeId) {
        return getMenuTree(storeId);
    }

    /**
     * Both steps run on the IO scheduler. The first yields a cached tree or null, and the second
     * calls the API only when it got null. Every trace step uses id 0.
     */
    public Single<MenuCacheTree> getMenuTree(String storeId) {
        long traceId = 0;

        return Single.just(Utilities.ignoreToken).flatMap(o -> {

            return loadCachedTree(traceId, storeId, o);

        }).flatMap(menuTree -> {

            return ensureMenuTree(traceId, storeId, (MenuCacheTree) menuTree);

        }).subscribeOn(ioScheduler);
    }

    /**
     * Returns the in-memory tree when present. Otherwise a stored cache of the current version
     * goes through a server-time check, and a cache of another version is erased. A missing or
     * erased cache leads to Single.just(null), which ensureMenuTree treats as a cache miss.
     */
    private Single loadCachedTree(long traceId, String storeId, Object ignoreToken) {
        traceLoadStep(traceId, "1");

        MenuCacheTree loadedTree = treesByStore.get(storeId);
        if (loadedTree == null) {
            String cacheKey = cacheKey(storeId);
            String cacheJson = AppSettings.getStringSetting(cacheKey, null);

            traceLoadStep(traceId, "2");
            if (cacheJson != null) {
                MenuCache menuCache = JsonUtils.fromJson(cacheJson, MenuCache.class);

                traceLoadStep(traceId, "3");
                if (menuCache.version == CACHE_VERSION) {
                    // Server time arrives asynchronously, so validation continues on the IO
                    // scheduler once it is emitted.
                    return services.getCoreModule().getServerTime().observeOn(ioScheduler).map(time -> {
                        return validateCachedMenu(traceId, menuCache, storeId, time);
                    });
                } else {
                    AppSettings.setStringSetting(cacheKey, null);
                }
            }
        }

        return Single.just(loadedTree);
    }

    /**
     * Keeps the cache only if the server time is before the cache's createdTs. Example: a cache
     * created at 10:00 with server time 09:30 gives the cached tree, which is also put in memory;
     * server time 10:30 gives null and a fresh API fetch.
     */
    private MenuCacheTree validateCachedMenu(long traceId, MenuCache menuCache, String storeId, DateTime serverTime) {
        traceLoadStep(traceId, "4");

        // Without a server time the comparison uses now minus 24 hours, so a cache created within
        // the last day is kept and an older one is refetched.
        if (serverTime == null) {
            serverTime = Clock.now().minusHours(24);
        }

        if (serverTime.isBefore(menuCache.createdTs)) {
            AppLogger.logDebug("MenuRepository", "Received menu last update time " + new java.util.Date(serverTime.getMillis()) +
                    " is BEFORE then cached menu was created " + new java.util.Date(menuCache.createdTs));
            MenuCacheTree tree =  menuCache.toTree(null);

            treesByStore.put(storeId, tree);
            traceLoadStep(traceId, "5");
            return tree;
        }

        AppLogger.logDebug("MenuRepository", "Received menu last update time " + new java.util.Date(serverTime.getMillis()) +
                " is AFTER or update time is not known then cached menu was created " + new java.util.Date(menuCache.createdTs) +
                "\nWill try take new menu from API");

        return null;
    }

    /**
     * A non-null tree passes straight through. A null one triggers three calls zipped into a
     * MenuBundle; if any of them fails, the zip fails and nothing is cached.
     */
    private Single ensureMenuTree(long traceId, String storeId, MenuCacheTree loadedTree) {
        if (loadedTree != null) {
            traceLoadStep(traceId, "6");

            return Single.just(loadedTree);

        } else {
            // The wait is 40 s, or 5 min when a big menu is expected. The same value goes as a
            // millisecond string to all three getMenus timeout parameters, and in seconds (40 or
            // 300) to the callback's own timeout.
            long timeout = TimeUnit.SECONDS.toMillis(40);
            if (AppSettings.isBigMenuAwaited()) {
                timeout = TimeUnit.MINUTES.toMillis(5);
            }
            String timeoutStr = Long.toString(timeout);


            // The three calls are started on the main thread, while parsing and the cache writes
            // move back to the IO scheduler.
            return Single.zip(ApiCallback.observeForTerminalWithTimeout(session -> {
                        return requestMenu(storeId, timeoutStr, session);
                    }, TimeUnit.MILLISECONDS.toSeconds(timeout)),
                    DataRepository.getLocalStoreDateTime(),
                    ApiCallback.observeForTerminal(session -> {
                        return requestMenuForStore(storeId, session);
                    }), MenuBundle::new).
                    subscribeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).
                    observeOn(ioScheduler).map(bundle -> {
                        return parseMenuResponse(traceId, storeId, (MenuBundle) bundle);
                    });
        }
    }

    private static Call requestMenu(String storeId, String timeoutStr, PosSession session) {
        return session.getCoreModule().getService().getMenus(Collections.singleton(storeId), timeoutStr, timeoutStr, timeoutStr);
    }

    private static Call requestMenuForStore(String storeId, PosSession session) {
        return session.getCoreModule().getService().getAllDiscountsAndMarkups(storeId);
    }

    /**
     * Uses only the first menu entry of the response list. createdTs is the server UTC time from
     * the local date-time response when present, else the device clock, so later
     * validateCachedMenu checks compare server time with server time where it is available.
     */
    private MenuCacheTree parseMenuResponse(long traceId, String storeId, MenuBundle bundle) {
        traceLoadStep(traceId, "7");

        MenuCache menuCache = ((MenuCacheWCFDict) ((List) ((BaseResponse) bundle.menu).value).get(0)).toMenuCache();
        menuCache.utcOffsetSec = ((LocalStoreDateTimeInfo) ((BaseResponse) bundle.localDateTime).value).utcOffsetSec;
        menuCache.setDiscountsAndMarkups((List) ((BaseResponse) bundle.discounts).value);

        if (((BaseResponse) bundle.localDateTime).serverInfo != null && ((BaseResponse) bundle.localDateTime).serverInfo.utcTime != null) {
            menuCache.createdTs = ((BaseResponse) bundle.localDateTime).serverInfo.utcTime.getMillis();
        } else {
            menuCache.createdTs = Clock.nowMillis();
        }

        menuCache.version = CACHE_VERSION;

        String cacheKey = cacheKey(storeId);
        // The JSON is written before the tree is put in memory; both copies come from the same
        // MenuCache.
        AppSettings.setStringSetting(cacheKey, JsonUtils.toJson(menuCache));

        MenuCacheTree menuCacheTree = menuCache.toTree(null);
        treesByStore.put(storeId, menuCacheTree);

        traceLoadStep(traceId, "8");

        return menuCacheTree;
    }

    private void traceLoadStep(long traceId, String operation) {
    }

    /**
     * The key is the fixed prefix followed directly by the store id, giving one setting per store.
     */
    private String cacheKey(String storeId) {
        return "CACHED_MENU_TREE" + storeId;
    }

    /**
     * The clearing runs on the IO scheduler, and its token is delivered on the main thread.
     */
    public Single<?> clearAllCaches() {
        return Single.fromCallable(this::doClearAllCaches).subscribeOn(ioScheduler).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private Object doClearAllCaches() throws Exception {
        // Held so the key-set loop cannot race with puts from loading threads. Only stores present
        // in memory have their stored JSON erased here.
        synchronized (treesByStore) {
            for (String storeId : treesByStore.keySet()) {
                String cacheKey = cacheKey(storeId);
                AppSettings.setStringSetting(cacheKey, null);
            }
            treesByStore.clear();
        }

        // After the menu caches are dropped, the kitchen, core and category caches and all
        // checkout presenters are reset too.
        services.getKitchenModule().reset();
        services.getCoreModule().clearCaches();
        services.getServiceModule().clearCategoriesCache();

        OrderCheckoutPresenter.clearPresenters();

        return Utilities.ignoreToken;
    }

    /**
     * Replaces, in memory only, the first item in the matching category whose menuItemId equals
     * the given one. Nothing happens when the store has no loaded tree or when no category or item
     * matches, and the stored JSON is not rewritten.
     */
    public void updateMenuItem(MenuItem menuItem, String storeId) {
        MenuCacheTree menuCacheTree = treesByStore.get(storeId);
        if (menuCacheTree == null) {
            return;
        }

        int t = menuCacheTree.menuCategories.size();
        for (int i = 0; i < t; i++) {
            MenuCategory category = menuCacheTree.menuCategories.get(i);

            if (category.id.equals(menuItem.categoryId)) {
                int e = category.menuItems.size();

                for (int j = 0; j < e; j++) {
                    if (category.menuItems.get(j).menuItemId.equals(menuItem.menuItemId)) {
                        category.menuItems.set(j, menuItem);
                        return;
                    }
                }
            }
        }
    }

    public void onLogout() {
        clearAllCaches().subscribe(MenuRepository::logLogout, MenuRepository::logError);
    }

    private static void logError(Throwable throwable) {
        AppLogger.logException(throwable);
    }

    private static void logLogout(Object o) {
        AppLogger.logDebug("MenuRepository", "onLogout done resetMenuAndOtherCaches");
    }

    /**
     * Loads the tree through getMenuTree, which may call the API, and applies the change to it.
     * Load or apply failures are shown as an error message on the main thread.
     */
    public void adjustAvailableAmount(OrderItem orderItem, Order order, int newQuantity) {
        getMenuTree(order.storeId).doOnSuccess(t -> {

            applyInventoryChange(orderItem, newQuantity, t);

        }).subscribe(MenuRepository::onTreeReady, MenuRepository::reportError);
    }

    /**
     * Skipped when the store allows sales with inventory lack and for items whose availableAmount
     * is null. The change is the quantity difference, times the measured amount if any: going from
     * 2 to 5 with measuredAmount 0.5 subtracts 1.5, so 1.0 available becomes -0.5 and
     * ITEM_SOLD_OUT is posted. Lowering the quantity gives a negative change, which adds stock
     * back.
     */
    private void applyInventoryChange(OrderItem orderItem, int newQuantity, MenuCacheTree t) {
        if (t.menuCache.allowSalesWithInventoryLack) {
            return;
        }

        MenuItem menuItem = t.getMenuItemById(orderItem.menuItemId);
        if (menuItem == null) {
            AppLogger.logException( new PosFailThrowable("MenuItem " + orderItem.menuItemId + " is not found, cannot decrease available amount"));
            return;
        }

        if (menuItem.availableAmount == null) {
            return;
        }

        BigDecimal quantityToAdd = new BigDecimal(newQuantity - orderItem.quantity);

        if (orderItem.measuredAmount != null) {
            quantityToAdd = quantityToAdd.multiply(orderItem.measuredAmount);
        }

        // Captured before subtracting so that a move from not above zero to above zero can be
        // detected. Sold out is posted whenever the new amount is not above zero, even if it
        // already was.
        boolean availableAmountWasNotAboveZero = !menuItem.availableAmountIsAboveZero();
        menuItem.availableAmount = menuItem.availableAmount.subtract(quantityToAdd);
        if (!menuItem.availableAmountIsAboveZero()) {

            ThreadUtils.runOnMainThread(() -> notifyItemSoldOut(menuItem));

        } else if (availableAmountWasNotAboveZero && menuItem.availableAmountIsAboveZero()) {

            ThreadUtils.runOnMainThread(() -> notifyItemAvailable(menuItem));
        }

        // Every adjustment that reaches this point schedules a save, including ones that post no
        // notification.
        scheduleSave(t, menuItem);
    }

    private static void onTreeReady(MenuCacheTree menuCacheTree) {
    }

    private static void notifyItemSoldOut(MenuItem menuItem) {
        NotificationCenter.getInstance().post(NotificationCenter.ITEM_SOLD_OUT, new Object[] { menuItem });
    }

    private static void notifyItemAvailable(MenuItem menuItem) {
        NotificationCenter.getInstance().post(NotificationCenter.ITEM_AVAILABLE, new Object[] { menuItem });
    }

    private static void reportError(Throwable throwable) {
        ThreadUtils.runOnMainThread(() -> {
            reportNetworkError(throwable);
        });
    }

    private static void reportNetworkError(Throwable throwable) {
        ErrorHandler.showErrorMessage(throwable, true);
    }

    private void scheduleSave(MenuCacheTree t, MenuItem menuItem) {
        // The save runs 15000 ms (15 s) later on the main delayed handler.
        debouncer.postDelayedSafely(() -> {
            saveTreeIfCurrent(t);
        }, 15000, lock);
    }

    /**
     * Writes the edited tree only if the map still holds a tree with the same localId for that
     * store, so a tree evicted or replaced during the delay is not written.
     */
    private void saveTreeIfCurrent(MenuCacheTree t) {
        MenuCacheTree existingTree = treesByStore.get(t.menuCache.storeId);
        if (existingTree != null && existingTree.menuCache.localId.equals(t.menuCache.localId)) {

            // do not replace cache by old one.
            AppSettings.setStringSetting(cacheKey(t.menuCache.storeId), JsonUtils.toJson(t.menuCache));
        }
    }

    /**
     * Both copies are evicted first on the IO scheduler, so the following getMenuTree fetches from
     * the API unless another load refills the cache in between. On success STORE_MENU_UPDATED is
     * posted on the main thread; on failure the error is only logged. The subscription is held in
     * the session's request scope.
     */
    public void refreshMenu(String storeId) {
        services.getRequestScope().add(Single.fromCallable(() -> {

            evictStore(storeId);

            return "";

        }).subscribeOn(ioScheduler).flatMap(r -> {

            return fetchTreeFor(storeId, r);

        }).subscribe(t -> {

            publishMenuRefresh(storeId, (MenuCacheTree) t);

        }, throwable -> {

            logRefreshError((Throwable) throwable);
        }));
    }

    private Single fetchTreeFor(String storeId, String r) {
        return getMenuTree(storeId);
    }

    private static void publishMenuRefresh(String storeId, MenuCacheTree t) {
        ThreadUtils.postToMainThread(() -> publishEvent(storeId));
    }

    private static void publishEvent(String storeId) {
        NotificationCenter.getInstance().post(NotificationCenter.STORE_MENU_UPDATED, new Object[]{storeId});
    }

    private static void logRefreshError(Throwable throwable) {
        AppLogger.logException(throwable);
    }

    private void evictStore(String storeId) {
        treesByStore.remove(storeId);
        AppSettings.commitStringSetting(cacheKey(storeId), null);
    }
}
