/*
 * Loads terminal data through the TerminalApi service, wrapping each request with
 * ApiCallback.observe: store, delivery zones, floor plans, cashier shift, menu update time and
 * tenders. Several fetches save their result to OfflineDataManager in a map step. They then pass
 * the Single to NetworkRetry.retryOnNoNetwork along with a loader for that saved value. Stores and
 * delivery zones also live in per-instance HashMaps keyed by id, which clearCaches replaces.
 * Tenders and employees come from other modules reached through component.
 */
package com.ixtavex.ypos.terminal.core.inventory;

import android.os.SystemClock;

import androidx.core.util.Pair;

import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.models.CashierShift;
import com.ixtavex.ypos.terminal.core.models.DeliveryZone;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.FloorPlan;
import com.ixtavex.ypos.terminal.core.models.GetDeliveryZonesRequest;
import com.ixtavex.ypos.terminal.core.models.LocalStoreDateTimeInfo;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.TenderSettings;
import com.ixtavex.ypos.terminal.core.offline.NetworkRetry;
import com.ixtavex.ypos.terminal.core.offline.OfflineDataManager;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import retrofit2.Call;

import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class DataRepository extends ApiClient<TerminalApi> {

    /**
     * In-memory store cache keyed by store id; getStore always writes to it but reads it only when
     * enableCache is true.
     */
    private Map<String, Store> storesCache = new HashMap<>();
    /**
     * Delivery zones per store id; read before every request and bypassed only by clearCaches.
     */
    private Map<String, List<DeliveryZone>> deliveryZonesCache = new HashMap<>();

    public DataRepository(PosSession session) {
        // The base URL is the terminal URL from the session's config.
        super(session, TerminalApi.class, session.getConfigRef().terminalUrl);
    }

    private static Call<BaseResponse<LocalStoreDateTimeInfo>> serverTimeCallForSession(PosSession session) {
        // Static, so it builds the call from the session observeForTerminal passes in, not from
        // this instance's service.
        return session.getCoreModule().getService().getLocalStoreDateTime();
    }

    /** The terminal service, under the names its callers use. */
    public TerminalApi getApi() {
        return getService();
    }

    public TerminalApi getTerminalApi() {
        return getService();
    }

    public TerminalApi getServiceModule() {
        return getService();
    }

    public static Single<BaseResponse<LocalStoreDateTimeInfo>> getLocalStoreDateTime() {
        // Wrapped with observeForTerminal, so the session is the one current when this method is
        // called.
        return ApiCallback.observeForTerminal(DataRepository::serverTimeCallForSession);
    }

    private Call<BaseResponse<CashierShift>> cashierShiftCall() {
        return getService().getLastCashierShift();
    }

    public Single<CashierShift> getCashierShift() {
        // Fetches, saves the shift offline, then hands NetworkRetry a loader for the last saved
        // shift.
        return ApiCallback.observe(this::cashierShiftCall)
                .map(DataRepository::saveCashierShift)
                .compose(DataRepository::withCashierShiftFallback);
    }

    private static CashierShift saveCashierShift(BaseResponse<CashierShift> response) {
        // Stores whatever value arrived, null included, so a later fallback may load null.
        OfflineDataManager.getInstance().setLastCashierShift(response.value);
        return response.value;
    }

    private static Single<CashierShift> withCashierShiftFallback(Single<CashierShift> original) {
        return NetworkRetry.retryOnNoNetwork(original, DataRepository::loadCachedCashierShift);
    }

    private static CashierShift loadCachedCashierShift() {
        return OfflineDataManager.getInstance().getLastCashierShift();
    }

    private Call<BaseResponse<List<FloorPlan>>> floorPlansCall(String locationId) {
        return getService().getFloorPlans(locationId);
    }

    public Single<List<FloorPlan>> getFloorPlans(String locationId) {
        // Processing moves to a computation thread, then results return to the main thread before
        // the fallback is attached.
        return ApiCallback.observe(() -> floorPlansCall(locationId))
                .observeOn(Schedulers.computation())
                .map(response -> processFloorPlans(locationId, response))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(original -> withFloorPlansFallback(locationId, original));
    }

    private static List<FloorPlan> processFloorPlans(String locationId, BaseResponse<List<FloorPlan>> response) {
        long startTime = SystemClock.elapsedRealtime();

        List<FloorPlan> floorPlans = response.value;
        // A null list skips sorting but is still saved offline for this location.
        if (floorPlans != null) {
            // Sort points in FloorPlan
            for (FloorPlan f : floorPlans) {
                if (f.points != null) {
                    // Sorts each plan's points in place, so the list saved offline and returned is
                    // already ordered.
                    Collections.sort(f.points, FloorPlan.TERMINAL_FLOOR_POINT_COMPARATOR);
                }
            }
        }

        OfflineDataManager.getInstance().setFloorPlans(floorPlans, locationId);

        long executionTime = SystemClock.elapsedRealtime() - startTime;
        // Logs processing time only; network time is not included.
        AppLogger.logInfo("TerminalRest", "FloorPlans processing took " + executionTime + "ms");
        return floorPlans;
    }

    private static Single<List<FloorPlan>> withFloorPlansFallback(String locationId, Single<List<FloorPlan>> original) {
        return NetworkRetry.retryOnNoNetwork(original, () -> loadCachedFloorPlans(locationId));
    }

    private static List<FloorPlan> loadCachedFloorPlans(String locationId) {
        return OfflineDataManager.getInstance().getFloorPlans(locationId);
    }

    private Call<BaseResponse<DateTime>> serverTimeCall() {
        // Fetches the menu-updated timestamp, which getServerTime saves as the menu update time
        // and falls back to offline.
        return getService().getMenuUpdated();
    }

    public Single<DateTime> getServerTime() {
        return ApiCallback.observe(this::serverTimeCall)
                .map(DataRepository::saveServerTime)
                .compose(DataRepository::withServerTimeFallback);
    }

    private static DateTime saveServerTime(BaseResponse<DateTime> response) {
        OfflineDataManager.getInstance().setMenuUpdateTime(response.value);
        return response.value;
    }

    private static Single<DateTime> withServerTimeFallback(Single<DateTime> original) {
        return NetworkRetry.retryOnNoNetwork(original, DataRepository::loadCachedServerTime);
    }

    private static DateTime loadCachedServerTime() {
        return OfflineDataManager.getInstance().getMenuUpdateTime();
    }

    public Single<List<DeliveryZone>> getDeliveryZones(String storeId) {
        // Checked when getDeliveryZones is called, not on subscription; a hit returns at once
        // without a request.
        List<DeliveryZone> cached = deliveryZonesCache.get(storeId);
        if (cached != null) {
            return Single.just(cached);
        }

        return ApiCallback.observe(() -> deliveryZonesCall(storeId))
                .map(response -> cacheDeliveryZones(storeId, response));
    }

    private Call<BaseResponse<List<DeliveryZone>>> deliveryZonesCall(String storeId) {
        return getService().getAllDeliveryZones(new GetDeliveryZonesRequest(storeId));
    }

    private List<DeliveryZone> cacheDeliveryZones(String storeId, BaseResponse<List<DeliveryZone>> response) {
        List<DeliveryZone> zones = response.value;
        // A null zone list is stored but reads back as a miss, so the next call requests again.
        deliveryZonesCache.put(storeId, zones);
        return zones;
    }

    public Single<List<Tender>> getTenders(String locationId) {
        // Tenders are taken from the menu tree rather than a separate request.
        return component.getMenuRepository().getMenuTree(locationId)
                .map(DataRepository::toSimpleTenders)
                .observeOn(AndroidSchedulers.mainThread());
    }

    private static List<Tender> toSimpleTenders(MenuCacheTree menuCache) {
        List<TenderSettings> tenderSettings = menuCache.menuCache.tenders;
        List<Tender> tenders = new ArrayList<>();
        for (TenderSettings ts : tenderSettings) {
            // Only CUSTOM tenders are kept, each converted to a simple Tender; with none, an empty
            // list is returned.
            if (ts.tenderType == TenderType.CUSTOM) {
                tenders.add(ts.convertToSimple());
            }
        }
        return tenders;
    }

    /** The same as getDeliveryZonesAndStore. */
    public Single<Pair<List<DeliveryZone>, Store>> getDeliveryZonesWithStore(String locationId) {
        return getDeliveryZonesAndStore(locationId);
    }

    public Single<Pair<List<DeliveryZone>, Store>> getDeliveryZonesAndStore(String locationId) {
        // Zones come from the current session's core module, so its cache may differ from this
        // instance's; the store is always fetched with enableCache false, and both results are
        // zipped into a Pair once both succeed.
        return PosAccount.getSession().getCoreModule().getDeliveryZones(locationId)
                .zipWith(getStore(locationId, false), Pair::new);
    }

    public Single<Store> getStore(String storeId, boolean enableCache) {
        // With enableCache false the memory cache is skipped, but cacheStore below still refreshes
        // it.
        if (enableCache) {
            Store cachedStore = storesCache.get(storeId);
            if (cachedStore != null) {
                return Single.just(cachedStore);
            }
        }

        // Fetches, caches in memory, saves offline, then attaches the fallback.
        return ApiCallback.observe(() -> storeCall(storeId))
                .map(response -> cacheStore(storeId, response))
                .map(DataRepository::saveStoreOffline)
                .compose(original -> withStoreFallback(enableCache, storeId, original));
    }

    private Call<BaseResponse<Store>> storeCall(String locationId) {
        return getService().getStoreByStoreId(locationId);
    }

    private Store cacheStore(String storeId, BaseResponse<Store> response) {
        Store store = response.value;
        storesCache.put(storeId, store);
        return store;
    }

    private static Store saveStoreOffline(Store store) {
        OfflineDataManager.getInstance().setStore(store);
        return store;
    }

    private static Single<Store> withStoreFallback(boolean enableCache, String storeId, Single<Store> original) {
        return NetworkRetry.retryOnNoNetwork(original, () -> loadCachedStore(enableCache, storeId));
    }

    private static Store loadCachedStore(boolean enableCache, String storeId) {
        // With caching disabled the fallback loader returns null instead of the offline store.
        return !enableCache ? null : OfflineDataManager.getInstance().getStore(storeId);
    }

    public void clearCaches() {
        // Both maps are replaced; requests still in flight write into the new maps when they
        // complete, since the cache methods read the fields then.
        deliveryZonesCache = new HashMap<>();
        storesCache = new HashMap<>();
    }

    /** The terminal's employees: the list TerminalDataManager.employees() loads. */
    public Single<List<Employee>> getEmployees() {
        // Delegates to the kitchen module with no caching here.
        return component.getKitchenModule().employees();
    }

}
