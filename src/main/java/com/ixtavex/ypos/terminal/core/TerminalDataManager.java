/*
 * Caches per-session terminal data and loads each piece from the server the first time it is asked
 * for. The constructor subscribes to an employee BehaviorSubject, starts the employee and store
 * fetches, and registers for store reload, customer screen and terminal update events; each
 * employee value rebuilds the navigation header and broadcasts it. The list getters (floor plans
 * and tables, stores, change reasons, tip settings, customer groups) return a non-empty cached
 * list wrapped in a Single, or else a Single that calls the service and stores the result. reset
 * clears those caches through ThreadUtils.post, and the customer screen rotator is created lazily
 * and stopped on release or reset.
 */
package com.ixtavex.ypos.terminal.core;

import android.annotation.SuppressLint;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.CrashlyticsHelper;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.ChangeReason;
import com.ixtavex.ypos.terminal.core.models.CustomerGroup;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.FloorTable;
import com.ixtavex.ypos.terminal.core.models.LookupDto;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.models.sup.NavHeaderInfo;
import com.ixtavex.ypos.terminal.core.offline.NetworkRetry;
import com.ixtavex.ypos.terminal.core.offline.OfflineDataManager;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.customerscreen.PromoRotator;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads and caches terminal and store data: the current employee, stores, floor plans and tables,
 * change reasons, tip settings and customer groups.
 */
public class TerminalDataManager implements NotificationCenter.NotificationObserver {
    /**
     * Supplies the credentials, core module, event queue and request scope that the fetches below
     * use.
     */
    private final PosSession host;
    private final DataRepository repository;
    /**
     * Null until the first employee arrives; terminalUpdated events before then are ignored.
     */
    private NavHeaderInfo navHeader;

    /**
     * Keyed by the type mask after the cash transfer rewrite in changeReasons; empty results are
     * never stored, so those types are fetched again each time.
     */
    private Map<Integer, List<ChangeReason>> changeReasonCache;
    private List<FloorPlan> floorPlans;
    private List<FloorTable> tables;
    /**
     * Set only after a successful store response, so a failed load lets the next
     * storeReloadRequested retry; clearCaches does not reset it, so once loaded, reload requests
     * do nothing.
     */
    private boolean storeLoaded;
    private List<Store> stores;
    private List<DiscountCalculator> tipLevels;
    private List<CustomerGroup> customerGroups;
    private PromoRotator customerScreen;

    /**
     * Keeps the latest employee for currentEmployee and replays it to later subscribers; an error
     * from the employee fetch terminates the subject, after which no further employee can be
     * published.
     */
    private rx.subjects.BehaviorSubject<Employee> employeeSubject = rx.subjects.BehaviorSubject.create();

    public TerminalDataManager(final PosSession host) {
        this.host = host;
        repository = host.getCoreModule();
        // Every employee value, including later ones, runs onNewUser; errors are only logged here.
        employeeSubject.subscribe(employee -> TerminalDataManager.this.onNewUser(host, employee),
                (rx.functions.Action1<Throwable>) AppLogger::logException);
        init();
        // These three ids are handled in didReceivedNotification.
        host.getEventQueue().register(this,
                NotificationCenter.storeReloadRequested,
                NotificationCenter.customerScreenDestroyed,
                NotificationCenter.terminalUpdated);
    }

    private void onNewUser(final PosSession host, final Employee employee) {
        AppLogger.logDebug("GenericManager", "Observable New user in logged User: " + employee.getFullNameSafe());
        CrashlyticsHelper.logEmployee(employee);
        // Update nav header
        final Credentials credentials = host.getCredentials();
        // Store and terminal come from the credentials at this moment; a later terminalUpdated
        // replaces the terminal but keeps this employee.
        navHeader = new NavHeaderInfo(credentials.storeInfo, credentials.terminalInfo, employee);
        notifyNavHeader();
    }

    private void init() {
        fetchEmployee();
        fetchStore();
        AppSettings.isCreateNewOrdersInOfflineMode();
    }

    private void fetchStore() {
        if (storeLoaded) {
            return;
        }
        // Tied to the host's request scope; errors are logged and leave storeLoaded false.
        host.getRequestScope().add(ApiCallback.forSubscriber(this::storeCall)
                .subscribe(response -> onStoreLoaded((BaseResponse) response), (rx.functions.Action1<Throwable>) AppLogger::logException));
    }

    private retrofit2.Call storeCall() {
        return host.getCoreModule().getService().getCurrentStore();
    }

    private void onStoreLoaded(final BaseResponse response) {
        // Saves the store to the account before flagging it loaded; the cast assumes the response
        // value is a Store.
        PosAccount.updateStore((Store) response.value);
        storeLoaded = true;
    }

    public rx.Single<Employee> getEmployeeObservable() {
        // Emits the current or next employee; if the fetch failed, the Single fails with that
        // error.
        return employeeSubject.take(1).toSingle();
    }

    private void fetchEmployee() {
        // The chain calls the service, writes the employee to the offline store, and passes the
        // Single through NetworkRetry with the offline copy as supplier; the result is published,
        // and a failure errors the subject.
        final TerminalDataManager self = this;
        // fetch user and save to db for offline use
        ApiCallback.forSubscriber(() -> self.employeeCall())
                .map(response -> cacheEmployee((BaseResponse) response))
                .compose((rx.Single.Transformer<Object, Object>) needed -> applyOfflineCache((rx.Single) needed))
                .subscribe(employee -> self.publishEmployee((Employee) employee), e -> self.onError((Throwable) e));
    }

    private retrofit2.Call employeeCall() {
        return repository.getService().getCurrentEmployee();
    }

    private static Employee cacheEmployee(BaseResponse response) {
        // Overwrites the offline copy on every successful fetch, so it holds the last employee
        // loaded online.
        OfflineDataManager.getInstance().setCurrentEmployee((Employee) response.value);
        return (Employee) response.value;
    }

    private static rx.Single applyOfflineCache(rx.Single needed) {
        // Passes offlineEmployee to NetworkRetry.retryOnNoNetwork as the supplier of the cached
        // employee.
        return NetworkRetry.retryOnNoNetwork(needed, () -> offlineEmployee());
    }

    private static Employee offlineEmployee() {
        return OfflineDataManager.getInstance().getCurrentEmployee();
    }

    private void publishEmployee(Employee employee) {
        // The subject is fed before the broadcast, so employeeLoaded observers that call
        // currentEmployee already see the new value.
        employeeSubject.onNext(employee);
        // Broadcast
        NotificationCenter.getInstance().postNotification(NotificationCenter.employeeLoaded, new Object[]{employee});
    }

    private void onError(final Throwable e) {
        employeeSubject.onError(e);
    }

    public rx.Single<List<FloorTable>> floorTables() {
        final List<FloorTable> tables = this.tables;
        // An empty cached list counts as missing and triggers a rebuild.
        if (!Utilities.isEmptyCollection(tables)) {
            return rx.Single.just(tables);
        } else {
            final TerminalDataManager self = this;
            // floorPlans may return its own cache, so tables can be rebuilt without a network
            // call; buildTables refills the tables cache.
            return floorPlans().map(list -> self.buildTables(list));
        }
    }

    private List buildTables(final List list) {
        // Link each table to its floor plan
        final List<FloorTable> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            // Plans with null tables are skipped, so a plan with 3 tables and a plan with null
            // tables yield a list of 3.
            final FloorPlan floorPlan = (FloorPlan) list.get(i);
            if (floorPlan.tables != null) {
                final List<FloorTable> tables = floorPlan.tables;
                for (int j = 0; j < tables.size(); j++) {
                    tables.get(j).floorplan = floorPlan;
                }
                result.addAll(floorPlan.tables);
            }
        }
        // Stored even when empty; floorTables treats an empty list as uncached, so the next call
        // rebuilds it.
        tables = result;
        return result;
    }

    public rx.Single<List<FloorPlan>> floorPlans() {
        List<FloorPlan> plans = this.floorPlans;
        rx.Single<List<FloorPlan>> next;
        if (!Utilities.isEmptyCollection(plans)) {
            next = rx.Single.just(plans);
        } else {
            final TerminalDataManager self = this;
            // Uses the store id from the terminal info in the current credentials; results are
            // delivered on the Android main thread before caching, so the field is written there.
            next = host.getCoreModule().getFloorPlans(host.getCredentials().terminalInfo.storeId)
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread()).doOnSuccess(list -> self.setFloorPlans(list));
        }
        return next;
    }

    private void setFloorPlans(final List floorPlans) {
        this.floorPlans = floorPlans;
    }

    /** The signed-in employee, or null: the same as currentEmployee. */
    public Employee getEmployee() {
        return currentEmployee();
    }

    /** The signed-in employee as a Single: the same as getEmployeeObservable. */
    public rx.Single<Employee> getCurrentEmployee() {
        return getEmployeeObservable();
    }

    /** The same as getNavHeader. */
    public NavHeaderInfo getHeaderInfo() {
        return getNavHeader();
    }

    /** The same as changeReasons. */
    public rx.Single<List<ChangeReason>> getChangeReasons(int type, boolean refresh) {
        return changeReasons(type, refresh);
    }

    public Employee currentEmployee() {
        // Null before the first employee has been published.
        return employeeSubject.getValue();
    }

    public rx.Single<List<Store>> stores() {
        rx.Single<List<Store>> storesObs;
        // Cached only once the fetch succeeds; an empty list from the server causes a new request
        // on the next call.
        if (Utilities.isEmptyCollection(this.stores)) {
            final TerminalDataManager self = this;
            storesObs = ApiCallback.forSubscriber(() -> self.storeListCall()).map(response -> self.storeList((BaseResponse) response));
        } else {
            storesObs = rx.Single.just(this.stores);
        }
        return storesObs;
    }

    private retrofit2.Call storeListCall() {
        return host.getCoreModule().getService().getAllStores();
    }

    private List storeList(final BaseResponse response) {
        stores = (List) response.value;
        return stores;
    }

    @SuppressLint("UseSparseArrays")
    public rx.Single<List<ChangeReason>> changeReasons(int type, final boolean refresh) {
        // Without the flag, a request with the cash transfer bit asks for cash transfer reasons only
        if (!refresh && (type & 0x20) != 0) {
            // A type of 0x23, for example, becomes 32, so it shares the cache key and filtering
            // path of a plain 32 request.
            type = 32;
        }
        final int intType = type;
        List<ChangeReason> cachedReasons = null;
        // The cache is read even when refresh is true; refresh only affects the type rewrite
        // above.
        if (!Utilities.isEmptyMap(changeReasonCache)) {
            cachedReasons = changeReasonCache.get(intType);
        }

        rx.Single<List<ChangeReason>> changeReasonsObservable;
        if (!Utilities.isEmptyCollection(cachedReasons)) {
            changeReasonsObservable = rx.Single.just(cachedReasons);
        } else {
            final TerminalDataManager self = this;
            // On a miss the server is asked for this type, and filterReasons decides what gets
            // cached.
            changeReasonsObservable = ApiCallback.forSubscriber(() -> self.reasonCall(intType))
                    .map(response -> self.filterReasons(intType, (BaseResponse) response));
        }
        return changeReasonsObservable;
    }

    private retrofit2.Call reasonCall(final int type) {
        return host.getCoreModule().getService().getChangeReasons(type);
    }

    private List filterReasons(final int filterType, final BaseResponse result) {
        // A null value is written back as an empty list so both loops below can iterate it.
        result.value = result.value == null ? new ArrayList<>() : (List) result.value; // treat a missing list as empty
        final List<ChangeReason> reasons = new ArrayList<>();
        // Filter by type
        for (final ChangeReason element : (List<ChangeReason>) result.value) {
            // A reason is kept when its bits include every bit of the filter: with filter 0x21,
            // bits 0x23 pass and bits 0x20 do not.
            if ((element.bitSettings & filterType) == filterType) {
                reasons.add(element);
            }
        }
        // For 32 the bit-filtered list is not used: the result is picked again from the full
        // response by TransferCashIn, renamed, and returned before the caching step, so every 32
        // request goes to the server.
        if (filterType == 32) {
            // Translate cash transfer reason
            final List<ChangeReason> newReasons = new ArrayList<>();
            for (final ChangeReason element : (List<ChangeReason>) result.value) {
                if (element.internalReasonType == ChangeReason.InternalReasonType.TransferCashIn) {
                    // Overwrites the name on the response's own object with the localised string.
                    element.name = DeviceUtils.getString(R.string.transfer_cash_to_terminal);
                    newReasons.add(element);
                }
            }
            return newReasons;
        }

        if (changeReasonCache == null) {
            changeReasonCache = new HashMap<>();
        }
        // Empty results are not cached, so a type with no reasons is requested again each time.
        if (!reasons.isEmpty()) {
            changeReasonCache.put(filterType, reasons);
        }
        return reasons;
    }

    public NavHeaderInfo getNavHeader() {
        return navHeader;
    }

    private retrofit2.Call employeesCall() {
        return host.getCoreModule().getService().getAllEmployees();
    }

    public rx.Single<List<Employee>> employees() {
        final TerminalDataManager self = this;
        // Not cached; every call issues a request.
        return ApiCallback.forSubscriber(() -> self.employeesCall()).map(response -> TerminalDataManager.employeeList((BaseResponse) response));
    }

    private static List employeeList(final BaseResponse response) {
        return (List) response.value;
    }

    public String currentUserId() {
        final Employee employee = currentEmployee();
        // Null when no employee has been published yet.
        return employee != null ? employee.userId : null;
    }

    public rx.Single<List<DiscountCalculator>> tipSettings() {
        if (!Utilities.isEmptyCollection(tipLevels)) {
            return rx.Single.just(tipLevels);
        } else {
            final TerminalDataManager self = this;
            // The list is cached only after tipLevels validates it.
            return ApiCallback.forSubscriber(() -> self.tipsCall()).map(response -> self.tipLevels((BaseResponse) response));
        }
    }

    private retrofit2.Call tipsCall() {
        // Asks for the three tip settings by key; tipLevels parses each value with
        // Formatter.parseDouble.
        return host.getCoreModule().getService()
                .getSystemSettings(Arrays.asList(new String[]{ "TipsField1", "TipsField2", "TipsField3" }));
    }

    private List tipLevels(final BaseResponse response) {
        final List<DiscountCalculator> tips = new ArrayList<>();
        // A zero level always comes first, ahead of the configured ones.
        tips.add(new DiscountCalculator(0));
        // The set removes duplicates, so settings 10, 10 and 15 give only 10 and 15.
        final Set<Integer> setTips = new HashSet<>();

        for (LookupDto item : (List<LookupDto>) response.value) {
            // The cast truncates, so 12.9 becomes 12 and 0.5 becomes 0, which the check below
            // skips.
            final int tipPercent = (int) Formatter.parseDouble(item.value);
            if (tipPercent > 0) {
                setTips.add(tipPercent);
            }
        }
        for (final int tipPercent : setTips) {
            tips.add(new DiscountCalculator(tipPercent));
        }

        // Sorts ascending by percent, so the zero level stays at index 0.
        Collections.sort(tips, (o1, o2) -> TerminalDataManager.compareTips(o1, o2));
        final int tiersCount = 4;
        // Needs the zero level plus exactly three distinct positive values: 5, 10, 20 give [0, 5,
        // 10, 20] and pass, while 5, 5, 20 give three levels and throw BAD_TIPS_SETTINGS, failing
        // the Single and leaving the cache unset.
        if (tips.size() != tiersCount || tips.get(0).percent != 0) {
            throw new PosFailThrowable(PosFailType.BAD_TIPS_SETTINGS);
        }

        tipLevels = tips;
        return tips;
    }

    private static int compareTips(final DiscountCalculator o1, final DiscountCalculator o2) {
        return Integer.compare(o1.percent, o2.percent);
    }

    public rx.Single<List<CustomerGroup>> customerGroups() {
        if (!Utilities.isEmptyCollection(customerGroups)) {
            return rx.Single.just(customerGroups);
        } else {
            final TerminalDataManager self = this;
            return ApiCallback.forSubscriber(() -> self.groupCall()).map(response -> self.cacheGroups((BaseResponse) response));
        }
    }

    private retrofit2.Call groupCall() {
        return host.getCoreModule().getService().getCustomersGroups();
    }

    private List cacheGroups(final BaseResponse response) {
        // Cached as returned; customerGroups treats an empty list as missing and fetches again.
        customerGroups = (List) response.value;
        return (List) response.value;
    }

    /**
     * Copies the floor plan of the first table with a matching id onto the order's own table
     * object and returns the same order; product.table must be non-null, as attachTable checks,
     * and no match leaves the order unchanged.
     */
    public static Order assignTable(final Order product, final List<FloorTable> tables) {
        for (final FloorTable table : tables) {
            if (Utilities.equalsSafe(product.table.tableId, table.tableId)) {
                product.table.floorplan = table.floorplan;
                break;
            }
        }
        return product;
    }

    @Override
    public void didReceivedNotification(final int id, final Object... args) {
        if (id == NotificationCenter.storeReloadRequested) {
            // Does nothing once the store has loaded, since fetchStore returns early.
            fetchStore();
        } else if (id == NotificationCenter.customerScreenDestroyed) {
            // Only drops the reference; unlike releaseCustomerScreen, the rotator is not stopped
            // here.
            customerScreen = null;
        } else if (id == NotificationCenter.terminalUpdated) {
            // Update navHeader
            final NavHeaderInfo localNavHeader = navHeader;
            if (localNavHeader != null) {
                // args[0] must be a Terminal; the store comes with it (the set-up chose both after
                // the employee's header was made). Before the first employee arrives there is no
                // header and the update is dropped.
                navHeader = new NavHeaderInfo(host.getCredentials().storeInfo, (Terminal) args[0], localNavHeader.employee);
                notifyNavHeader();
            }
        }
    }

    public void attachTable(final Order order) {
        // Does nothing without an order table, or before floorTables has built the tables cache.
        if (order == null || order.table == null) {
            return;
        }

        final List<FloorTable> tables = this.tables;
        if (tables == null) {
            return;
        }

        TerminalDataManager.assignTable(order, tables);
    }

    public rx.Single<FloorTable> tableById(final String tableId) {
        // May trigger a floor plan fetch; fails with TABLE_NOT_FOUND when no id matches.
        return floorTables().map(list -> TerminalDataManager.findTable(tableId, list));
    }

    private static FloorTable findTable(final String tableId, final List<FloorTable> tables) {
        for (final FloorTable table : tables) {
            // Each listed table needs a non-null tableId, since equals is called on it.
            if (table.tableId.equals(tableId)) {
                return table;
            }
        }
        throw new PosFailThrowable(PosFailType.TABLE_NOT_FOUND);
    }

    public void reset() {
        final TerminalDataManager self = this;
        // Clearing is posted through ThreadUtils, not done inline, so reads right after reset may
        // still see old values; storeLoaded, navHeader and the employee subject are kept.
        ThreadUtils.post(() -> self.clearCaches());
    }

    private void clearCaches() {
        tables = null;
        floorPlans = null;
        changeReasonCache = null;
        stores = null;
        tipLevels = null;
        customerGroups = null;
        // Customer screen
        final PromoRotator rotator = customerScreen;
        if (rotator != null) {
            // Stopped before the reference is dropped, so a cleared rotator does not keep running.
            rotator.stop();
            customerScreen = null;
        }
    }

    public PromoRotator customerScreen() {
        // Created once and reused; after a customerScreenDestroyed event, release or reset, the
        // next call creates a new one.
        if (customerScreen == null) {
            customerScreen = new PromoRotator(host);
        }
        return customerScreen;
    }

    public void releaseCustomerScreen() {
        final PromoRotator rotator = customerScreen;
        if (rotator != null) {
            rotator.stop();
            customerScreen = null;
        }
    }

    public void notifyNavHeader() {
        // Posts the current header, which may be null, as the only element of the argument array.
        NotificationCenter.getInstance().postNotification(NotificationCenter.navHeaderUpdated, new Object[]{navHeader});
    }
}
