/*
 * Holds one signed-in terminal session: its credentials, a single OkHttp client, and a set of
 * managers that are each created on first use and given this session. Every request sent through
 * the client passes an interceptor that reads the current credentials and endpoint and stamps them
 * on as headers. The constructor ends with warmUp. warmUp starts the kitchen or terminal
 * background service, depending on the build flag, and creates some managers early.
 * switchCredentials shuts down, flushes the menu cache, drops every cached manager, warms up again
 * and then posts a notification. In kitchen builds, the order, inventory and core data getters
 * return null.
 */
package com.ixtavex.ypos.terminal.core;

import android.text.TextUtils;

import com.ixtavex.ypos.terminal.FeatureFlags;
import com.ixtavex.ypos.terminal.auth.model.Credentials;
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.ObserversManager;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.fixers.MenuRepository;
import com.ixtavex.ypos.terminal.core.fixers.OrderRemoteService;
import com.ixtavex.ypos.terminal.core.fixers.OrderRepositoryLocal;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.fixers.TerminalRepository;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.inventory.InventoryRepository;
import com.ixtavex.ypos.terminal.core.inventory.KitchenApi;
import com.ixtavex.ypos.terminal.core.inventory.OrderApi;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.services.TerminalService;
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerManager;
import com.ixtavex.ypos.terminal.kitchen.services.KitchenService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PosSession {

    /**
     * Fixed at construction. switchCredentials keeps the same id.
     */
    public final  String                    sessionId;
    /**
     * Read once from ServerEndpoints.getSelected() when the session is built. The interceptor
     * sends its apiVersion on every request.
     */
    private final ServerEndpoints.Endpoint configRef;

    /**
     * Survives shutdown: its observers are removed, but the instance is kept.
     */
    private       ObserversManager eventQueue;
    /**
     * Read by the interceptor on each request, so a new value applies to the next request without
     * rebuilding the client.
     */
    private       Credentials      credentials;
    /**
     * Built once, with the header interceptor. It is kept across setCredentials and
     * switchCredentials.
     */
    private final OkHttpClient     httpClient;

    /**
     * Each of these is null until its getter first runs. switchCredentials sets all of them back
     * to null.
     */
    private       DataRepository           coreModule;
    private       InventoryRepository      serviceModule;
    private       OrderApi                 orderModule;
    private       KitchenApi               invoiceModule;
    private       CustomerManager          taxModule;
    private       MenuRepository           cacheModule;
    private       PrintManager             printModule;
    private       TerminalDataManager      kitchenModule;
    private       OrderManager             terminalModule;
    private       CashDrawerManager        cashDrawerModule;
    private       UserClockManager         reportModule;
    private       ShiftManager             shiftManager;
    private       FloatCallerManager       floatModule;
    private       OrderService             paymentModule;
    private       TerminalRepository       syncModule;
    /**
     * shutdown unsubscribes this guard and replaces it with a new one, so getRequestScope may
     * return a different object after a shutdown.
     */
    private       SubscriptionGuard        requestScope;

    public PosSession(String sessionId, Credentials credentials) {
        this.eventQueue = new ObserversManager();
        this.requestScope = new SubscriptionGuard();

        this.credentials = credentials;
        this.httpClient = ThreadUtils.createHttpClient(createVersionInterceptor());
        this.sessionId = sessionId;
        this.configRef = ServerEndpoints.getSelected();

        // Runs last, because the managers it creates take this session and may read the fields
        // assigned above.
        this.warmUp();
    }

    private Interceptor createVersionInterceptor() {
        // Delegates through a lambda, so headers come from the field values at request time, not
        // at client creation.
        return chain -> addSessionHeaders(chain);
    }

    // adds the server version and the current credentials to every request
    private Response addSessionHeaders(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // header() replaces any existing header of the same name, so this value overrides one the
        // caller set.
        Request.Builder builder = request.newBuilder()
                .header("YPOS-ServerVersion", configRef.apiVersion.val);

        // Null or empty values leave the header out instead of sending it blank.
        if (!TextUtils.isEmpty(credentials.accessToken)) {
            builder.header("UserToken", credentials.accessToken);
        }

        if (!TextUtils.isEmpty(credentials.tenant)) {
            builder.header("Tenant", credentials.tenant);
        }

        if (!TextUtils.isEmpty(credentials.terminalToken)) {
            builder.header("Token", credentials.terminalToken);
        }

        // Both headers get the terminal id. The SessionId value may be replaced just below.
        if (credentials.terminalInfo != null && !TextUtils.isEmpty(credentials.terminalInfo.terminalId)) {
            builder.header("SessionId", credentials.terminalInfo.terminalId);
            builder.header("ClientIdentification", credentials.terminalInfo.terminalId);
        }

        // When a caller attaches an ExecutionContext JSON header, its orderId replaces the
        // terminal id as SessionId. For example, with terminal id T1 and a context whose orderId
        // is 42, the request goes out with SessionId 42 and ClientIdentification T1. The
        // ExecutionContext header itself stays on the request.
        String executionContext = request.header("ExecutionContext");
        if (!Utilities.isEmptyText(executionContext)) {
            try {
                ExecutionContext dexcutionContextObj = JsonUtils.getCamelCaseGson()
                        .fromJson(executionContext, ExecutionContext.class);

                builder.header("SessionId", dexcutionContextObj.orderId);
            } catch (Throwable e) {
                // Any throwable from parsing or from setting the header is logged and not
                // rethrown. The request then goes out with the SessionId set from the terminal id,
                // if one was set.
                AppLogger.logException(e);
            }
        }

        return chain.proceed(builder.build());
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * Created on first call and reused until switchCredentials clears the field. The getter
     * aliases below all return this same instance.
     */
    public CashDrawerManager getCashDrawerModule() {
        if (cashDrawerModule == null) {
            cashDrawerModule = new CashDrawerManager(this);
        }
        return cashDrawerModule;
    }

    /** The same as getCashDrawerModule. */
    public CashDrawerManager getState() {
        return getCashDrawerModule();
    }

    /** The same as getCashDrawerModule. */
    public CashDrawerManager getCashDrawerState() {
        return getCashDrawerModule();
    }

    /** The same as getCashDrawerModule. */
    public CashDrawerManager getCashDrawer() {
        return getCashDrawerModule();
    }

    public UserClockManager getReportModule() {
        if (reportModule == null) {
            reportModule = new UserClockManager(this);
        }
        return reportModule;
    }

    /**
     * Only swaps the credentials. Managers and services keep running, and the next request carries
     * the new headers. switchCredentials, by contrast, rebuilds everything.
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    public void switchCredentials(Credentials credentials) {
        // Runs while the old managers still exist, so the stop calls inside shutdown reach the
        // instances tied to the old credentials.
        this.shutdown();
        this.flushCache();
        // Assigned before warmUp, so the managers rebuilt there are constructed under the new
        // credentials.
        this.credentials = credentials;

        // eventQueue, requestScope and httpClient are not reset here. shutdown has already given
        // requestScope a new guard.
        this.cashDrawerModule = null;
        this.cacheModule = null;
        this.reportModule = null;
        this.shiftManager = null;
        this.taxModule = null;
        this.printModule = null;
        this.terminalModule = null;
        this.kitchenModule = null;
        this.coreModule = null;
        this.serviceModule = null;
        this.orderModule = null;
        this.invoiceModule = null;
        this.paymentModule = null;
        this.syncModule = null;
        this.floatModule = null;

        // Starts the services and early managers again for the new credentials.
        this.warmUp();

        // Posted after warmUp, so listeners reacting to it see the rebuilt managers.
        NotificationCenter.getInstance().postNotification(NotificationCenter.credentialsChanged);
    }

    public TerminalDataManager getKitchenModule() {
        if (kitchenModule == null) {
            kitchenModule = new TerminalDataManager(this);
        }
        return kitchenModule;
    }

    /** The same as getKitchenModule (TerminalDataManager), under the names other screens use. */
    public TerminalDataManager getDataManager() {
        return getKitchenModule();
    }

    /** The same as getCashDrawerModule. */
    public CashDrawerManager getCashDrawerManager() {
        return getCashDrawerModule();
    }

    /** The same as getCacheModule (MenuRepository). */
    public MenuRepository getMenuRepository() {
        return getCacheModule();
    }

    /** The same as getCacheModule (MenuRepository). */
    public MenuRepository getMenuModule() {
        return getCacheModule();
    }

    /** The same as getSyncModule (TerminalRepository, which lists the stores). */
    public TerminalRepository getStoreModule() {
        return getSyncModule();
    }

    /** The same as getCacheModule (MenuRepository). */
    public MenuRepository getMenuCache() {
        return getCacheModule();
    }

    /** The same as getTaxModule (CustomerManager). */
    public CustomerManager getCustomerModule() {
        return getTaxModule();
    }

    public ShiftManager getShiftManager() {
        if (shiftManager == null) {
            shiftManager = new ShiftManager(this);
        }
        return shiftManager;
    }

    public OrderApi getOrderModule() {
        if (orderModule == null) {
            // In kitchen builds the field stays null, so every call repeats the check and returns
            // null. Callers must handle that.
            orderModule = BuildFlags.isKitchen() ? null : new OrderApi(this);
        }
        return orderModule;
    }

    public KitchenApi getInvoiceModule() {
        if (invoiceModule == null) {
            invoiceModule = new KitchenApi(this);
        }
        return invoiceModule;
    }

    public CustomerManager getTaxModule() {
        if (taxModule == null) {
            taxModule = new CustomerManager(this);
        }
        return taxModule;
    }

    public MenuRepository getCacheModule() {
        if (cacheModule == null) {
            cacheModule = new MenuRepository(this);
        }
        return cacheModule;
    }

    public PrintManager getPrintModule() {
        if (printModule == null) {
            printModule = new PrintManager(this);
        }
        return printModule;
    }

    public OrderManager getTerminalModule() {
        if (terminalModule == null) {
            terminalModule = new OrderManager(this);
        }
        return terminalModule;
    }

    /**
     * Fetched from the shared FloatCallerManager instance rather than constructed with this
     * session.
     */
    public FloatCallerManager getFloatModule() {
        if (floatModule == null) {
            floatModule = FloatCallerManager.Companion.getInstance();
        }
        return floatModule;
    }

    public ObserversManager getEventQueue() {
        return eventQueue;
    }

    public InventoryRepository getServiceModule() {
        if (serviceModule == null) {
            serviceModule = BuildFlags.isKitchen() ? null : new InventoryRepository(this);
        }
        return serviceModule;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public DataRepository getCoreModule() {
        if (coreModule == null) {
            // Null in kitchen builds, as with the order module.
            coreModule = BuildFlags.isKitchen()
                    ? null
                    : new DataRepository(this);
        }

        return coreModule;
    }

    /** The terminal back-end's client (the same as getCoreModule). */
    public DataRepository getClient() {
        return getCoreModule();
    }

    /**
     * Calls straight through getCoreModule, so in a kitchen build this throws
     * NullPointerException.
     */
    public com.ixtavex.ypos.terminal.core.api.TerminalApi getApi() {
        return getCoreModule().getApi();
    }

    public ServerEndpoints.Endpoint getConfigRef() {
        return configRef;
    }

    public OrderService getPaymentModule() {
        if (paymentModule == null) {
            // The flag is read only when the service is first created. A later flag change has no
            // effect until switchCredentials clears the field.
            paymentModule = FeatureFlags.useLocalOrderService
                    ? new OrderRepositoryLocal(this)
                    : new OrderRemoteService(this);
        }
        return paymentModule;
    }

    public TerminalRepository getSyncModule() {
        if (syncModule == null) {
            syncModule = new TerminalRepository(this);
        }
        return syncModule;
    }

    public SubscriptionGuard getRequestScope() {
        return requestScope;
    }

    /**
     * Acts only if the menu repository already exists; it does not create one just to flush it.
     * The field is left set.
     */
    public void flushCache() {
        if (cacheModule != null) {
            cacheModule.onLogout();
        }
    }

    /**
     * Also used by switchCredentials before it rebuilds.
     */
    public void shutdown() {
        getEventQueue().unregisterAll();

        // Ends every subscription held in the guard, then installs a fresh guard for later use.
        requestScope.unsubscribe();
        requestScope = new SubscriptionGuard();

        // In non-kitchen builds the getters below create their manager if it does not exist yet,
        // only to stop or reset it.
        if (BuildFlags.isKitchen()) {
            DeviceUtils.stopService(KitchenService.class);
        } else {
            DeviceUtils.stopService(TerminalService.class);
            getTerminalModule().stopNewOrdersNotifications();
            getPaymentModule().init();
            getKitchenModule().releaseCustomerScreen();
            getReportModule().resetClockState();
        }
    }

    private void warmUp() {
        AppLogger.logDebug("PSession", "warmUp "+this);
        // Kitchen builds start only the kitchen service. Other builds create the order and
        // terminal data managers before starting TerminalService.
        if (BuildFlags.isKitchen()) {
            DeviceUtils.startService(KitchenService.class);
        } else {
            ensureStarted();
            getTerminalModule();
            getKitchenModule();
            DeviceUtils.startService(TerminalService.class);
        }

        // Both build kinds create the store repository and fetch the float caller manager.
        getSyncModule();
        getFloatModule();
    }

    private void ensureStarted() {
        if (BuildFlags.isKitchen() || AppSettings.isCreateNewOrdersInOfflineMode()) {
        }
    }

}
