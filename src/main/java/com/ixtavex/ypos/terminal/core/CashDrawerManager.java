/*
 * Tracks whether a cashier is signed in to the cash drawer and holds the drawer's balance info,
 * and sends drawer operations (cashier in/out, cash in/out, checks, bank withdrawals, tips) to the
 * terminal API. On construction it fetches the last cashier activity and the drawer info together,
 * each falling back to the copy held by OfflineDataManager, and seeds two BehaviorSubjects from
 * them. Operations read the cashier state from the first subject, so they wait until that seeding
 * or a later setCashierIn has happened. Money movements then post an item, may print a fiscal
 * receipt, and re-fetch drawer info into the second subject, with public results observed on the
 * Android main thread.
 */
package com.ixtavex.ypos.terminal.core;

import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.inventory.DataRepository;
import com.ixtavex.ypos.terminal.core.models.CashDrawerInfo;
import com.ixtavex.ypos.terminal.core.models.CashDrawerItem;
import com.ixtavex.ypos.terminal.core.offline.NetworkRetry;
import com.ixtavex.ypos.terminal.core.offline.OfflineDataManager;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.FiscalPrinter;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;

import java.math.BigDecimal;
import java.util.concurrent.TimeUnit;

public class CashDrawerManager {

    /**
     * Set while the startup fetch is in flight so that a second initialize call returns at once;
     * it is cleared again on both success and failure.
     */
    private boolean initializing;
    /**
     * True only after a successful startup fetch; resumeCashDrawer uses it to choose between
     * re-posting the known state and retrying initialize.
     */
    private boolean initialized;

    private PosSession context;
    private final DataRepository apiHolder;

    /**
     * Last value passed to setCashierIn, kept so resumeCashDrawer can announce it again.
     */
    private boolean cashierIn;

    /**
     * Shared by the money operations' doOnSuccess so that every success triggers a fire-and-forget
     * drawer info refresh; the operation's own result is ignored.
     */
    private rx.functions.Action1<Object> refreshAction = o -> onRefresh(o);

    /**
     * Holds the latest cashier-in flag and replays it to new subscribers; cashierState takes one
     * value from it, so callers wait until the first setCashierIn.
     */
    private rx.subjects.BehaviorSubject<Boolean> cashierStateSubject = rx.subjects.BehaviorSubject.create();

    /**
     * Holds the latest drawer info, filled at startup and by each fetchDrawerInfoAndStore, and
     * read by drawerInfo, ensureBalance and drawerInfoStream.
     */
    private rx.subjects.BehaviorSubject<CashDrawerInfo> drawerInfoSubject = rx.subjects.BehaviorSubject.create();


    public CashDrawerManager(PosSession context) {
        this.context = context;
        this.apiHolder = context.getCoreModule();
        // The startup fetch is subscribed here, in the constructor, so the state subjects begin
        // filling as soon as the manager exists.
        this.initialize();
    }

    private void onRefresh(Object object) {
        refreshDrawerInfo();
    }

    private void initialize() {

        if (this.initializing) {
            return;
        }

        AppLogger.logDebug("CashDrawerManager", "init");

        this.initializing = true;

        // Both fetches are zipped so the cashier state and the drawer info are published together
        // and only when both succeed; an error in either goes to onInitError instead.
        fetchLastActivity()
                .zipWith(fetchDrawerInfo(),
                        (CashDrawerItem lastActivity, CashDrawerInfo drawerInfo)
                                -> onDrawerUpdate(lastActivity, drawerInfo))
                .subscribe(CashDrawerManager::ignoreState, this::onInitError);
    }

    private Boolean onDrawerUpdate(CashDrawerItem lastActivity, CashDrawerInfo drawerInfo) {

        // A cashier counts as in when there is a last activity and it is none of CashierOut,
        // ShiftStart or ShiftEnd: a last CashIn gives true, while a null activity or a ShiftEnd
        // gives false.
        boolean isCashierIn =
                lastActivity != null && lastActivity.activity != CashDrawerItem.CashDrawerAct.CashierOut
                        && lastActivity.activity != CashDrawerItem.CashDrawerAct.ShiftStart
                        && lastActivity.activity != CashDrawerItem.CashDrawerAct.ShiftEnd;

        setCashierIn(isCashierIn);
        storeDrawerInfo(drawerInfo);

        // Clearing initializing lets a later initialize run again, and setting initialized makes
        // resumeCashDrawer re-post the state rather than refetch.
        this.initializing = false;

        this.initialized = true;

        return true;
    }

    /**
     * The zip's Boolean carries nothing; all the work is done in onDrawerUpdate.
     */
    private static void ignoreState(Boolean b) {}

    private void onInitError(Throwable error) {

        PosFail posFail = PosFail.fromThrowable(error);
        // Listeners are told the cashier is not in, together with the failure, but neither subject
        // receives a value, so cashierState and drawerInfo keep waiting until a later success sets
        // them.
        NotificationCenter.getInstance().post(NotificationCenter.CASHIER_STATE, false, posFail);

        AppLogger.logException(error);

        this.initializing = false;
        this.initialized = false;
    }

    private rx.Single<CashDrawerItem> fetchLastActivity() {

        // Two calls run in order, the last cashier shift and then the current cashier's last
        // activity; the second response is cached for offline use and returned, and NetworkRetry
        // is given the cached copy as its no-network fallback.
        return withOfflineActivity(ApiCallback.observe(this::lastActivityCall)
                .flatMap((rx.functions.Func1<BaseResponse, rx.Single>) this::requestLastActivity)
                .map(response -> cacheActivity((BaseResponse<CashDrawerItem>) response)));
    }

    private retrofit2.Call lastActivityCall() {
        return apiService().getLastCashierShift();
    }

    /**
     * The first call's response is not read; this only makes the second call start after the first
     * one succeeds.
     */
    private rx.Single requestLastActivity(BaseResponse<CashDrawerItem> response) {
        return ApiCallback.observe(this::lastActivityCallSecondary);
    }

    private retrofit2.Call lastActivityCallSecondary() {
        return apiService().getCurrentCashierLastActivity();
    }

    private static CashDrawerItem cacheActivity(BaseResponse<CashDrawerItem> response) {
        CashDrawerItem item = response.value;
        // Saving the value here keeps the fallback returned by offlineLastActivity current.
        OfflineDataManager.getInstance().setLastCashierActivity(item);
        return item;
    }

    private static rx.Single withOfflineActivity(rx.Single j) {
        return NetworkRetry.retryOnNoNetwork(j, CashDrawerManager::offlineLastActivity);
    }

    private static CashDrawerItem offlineLastActivity() {
        return OfflineDataManager.getInstance().getLastCashierActivity();
    }

    private rx.Single<CashDrawerInfo> fetchDrawerInfo() {
        // Fetches drawer info, caches it offline and falls back to the cached copy through
        // NetworkRetry; unlike fetchDrawerInfoAndStore it does not publish to drawerInfoSubject.
        return withOfflineInfo(ApiCallback.observe(this::drawerInfoCall)
                .map((rx.functions.Func1<BaseResponse, Object>) CashDrawerManager::cacheDrawerInfo));
    }

    private retrofit2.Call drawerInfoCall() {
        return apiService().getCashDrawerInfo();
    }

    private static CashDrawerInfo cacheDrawerInfo(BaseResponse<CashDrawerInfo> response) {
        CashDrawerInfo info = response.value;
        OfflineDataManager.getInstance().setCashDrawerInfo(info);
        return info;
    }

    private static rx.Single withOfflineInfo(rx.Single j) {
        return NetworkRetry.retryOnNoNetwork(j, CashDrawerManager::offlineDrawerInfo);
    }

    private static CashDrawerInfo offlineDrawerInfo() {
        return OfflineDataManager.getInstance().getCashDrawerInfo();
    }

    private void storeDrawerInfo(CashDrawerInfo drawerInfo) {
        drawerInfoSubject.onNext(drawerInfo);
    }

    /**
     * Every state change goes three ways: the cashierIn field, a CASHIER_STATE notification with
     * no error, and the subject read by cashierState and cashierStateChanges.
     */
    private void setCashierIn(boolean in) {

        AppLogger.logDebug("CashDrawerManager", "setCashierInInternal " + in);
        this.cashierIn = in;

        NotificationCenter.getInstance().post(NotificationCenter.CASHIER_STATE, in, null);

        cashierStateSubject.onNext(in);
    }

    /**
     * Re-announces the known state after a resume, or retries startup if it never succeeded; a
     * call made while startup is still running returns through the initializing guard.
     */
    public void resumeCashDrawer() {
        if (this.initialized) {
            setCashierIn(this.cashierIn);
        } else {
            initialize();
        }
    }

    private TerminalApi apiService() {
        return this.context.getCoreModule().getService();
    }

    /**
     * Starts a shift with the given cash amount in the drawer
     */
    public rx.Single<?> cashierIn(final double amount, boolean printFiscal) {

        // The cashier state value only sequences the call and is not checked here; after success
        // the last activity is fetched again so its offline copy is current.
        return cashierState()
                .flatMap((Boolean state) -> performCashierIn(amount, state))
                .doOnSuccess(resp -> onCashierInDone((BaseResponse) resp))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private rx.Single performCashierIn(double amount, Boolean state) {

        final BigDecimal thisAmount = Utilities.toMoney(amount);

        // The 42-second timeout covers only the server call; on success the cashier is marked in
        // and drawer info is refreshed before cashierIn's own doOnSuccess runs.
        return ApiCallback
                .observe(() -> cashierInCall(thisAmount))
                .timeout(42L, TimeUnit.SECONDS)
                .doOnSuccess(resp -> onCashierInSuccess((BaseResponse) resp));
    }

    private retrofit2.Call cashierInCall(BigDecimal thisAmount) {

        CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.CashierIn;
        item.amount = thisAmount;

        return apiService().addCashDrawerCheckItem(item);
    }

    private void onCashierInSuccess(BaseResponse resp) {
        setCashierIn(true);
        refreshDrawerInfo();
    }

    private void onCashierInDone(BaseResponse resp) {
        warmUpLastActivity();
    }

    private void warmUpLastActivity() {

        // Fire-and-forget: the result is only logged, and what matters is the offline copy that
        // cacheActivity writes along the way.
        this.fetchLastActivity().subscribe(CashDrawerManager::logLastActivity, CashDrawerManager::logWarmUpError);
    }

    private static void logLastActivity(CashDrawerItem lastActivity) {
        AppLogger.logDebug("warmUpGetLastCashierActivity success, lastActivity is"
                + (lastActivity != null ? lastActivity.activity : null));
    }

    private static void logWarmUpError(Throwable throwable) {
        AppLogger.logError("Failed to warmUpGetLastCashierActivity");
        AppLogger.logException(throwable);
    }

    /**
     * Fetches the drawer information in the background update to date balance information.
     */
    public void refresh() {
        refreshDrawerInfo();
    }

    private void refreshDrawerInfo() {
        // Errors are swallowed, so on failure drawerInfoSubject keeps its previous value.
        this.fetchDrawerInfoAndStore().subscribe(CashDrawerManager::ignoreInfo, CashDrawerManager::ignoreError);
    }

    private static void ignoreInfo(CashDrawerInfo info) {}

    private static void ignoreError(Throwable error) {}

    public rx.Single<Boolean> cashierState() {
        // The BehaviorSubject replays its latest value, so this completes at once after startup;
        // before the first setCashierIn it waits.
        return cashierStateSubject.take(1).toSingle();
    }

    /** The same as drawerInfo. */
    public rx.Single<CashDrawerInfo> getDrawerInfo() {
        return drawerInfo();
    }

    /** The same as drawerInfoStream: the info held now, then each refresh's. */
    public rx.Observable<CashDrawerInfo> getInfo() {
        return drawerInfoStream();
    }

    /** The same as drawerInfoStream. */
    public rx.Observable<CashDrawerInfo> getCashDrawer() {
        return drawerInfoStream();
    }

    /** The same as cashierState: whether the cashier is in. */
    public rx.Single<Boolean> getStatus() {
        return cashierState();
    }

    /** The same as tips. */
    public rx.Single<?> addTips(double amount) {
        return tips(amount);
    }

    /** The same as openCashDrawer. */
    public void openDrawer() {
        openCashDrawer();
    }

    public rx.Single<CashDrawerInfo> drawerInfo() {
        // Same single-take pattern as cashierState: it waits for the first drawer info and then
        // always yields the latest one.
        return drawerInfoSubject.take(1).toSingle();
    }

    public rx.Observable<Boolean> cashierStateChanges() {
        return cashierStateSubject.asObservable();
    }

    /**
     * Ends a shift with the given cash amount in the drawer
     */
    public rx.Single<?> cashierOut(final double amount) {

        // Before the server call the payment module's prepareCashierOut must succeed; its error
        // ends the chain and the cashier stays in. The cashier state is awaited but not checked.
        return cashierState()
                .flatMap(this::cashierOutPrecondition)
                .flatMap((rx.functions.Func1<Object, rx.Single>) o -> performCashierOut(amount, o))
                .doOnSuccess(resp -> onCashierOutDone((BaseResponse) resp))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private rx.Single cashierOutPrecondition(Boolean state) {
        return this.context.getPaymentModule().prepareCashierOut();
    }

    private rx.Single performCashierOut(double amount, Object o) {

        final CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.CashierOut;
        item.amount = Utilities.toMoney(amount);

        // On success the cashier is marked out, and cashierOut then re-fetches the last activity.
        return ApiCallback.observe(() -> cashierOutCall(item))
                .doOnSuccess(resp -> onCashierOutSuccess((BaseResponse) resp));
    }

    private retrofit2.Call cashierOutCall(CashDrawerItem item) {
        return apiService().addCashDrawerCheckItem(item);
    }

    private void onCashierOutSuccess(BaseResponse resp) {
        setCashierIn(false);
    }

    private void onCashierOutDone(BaseResponse resp) {
        warmUpLastActivity();
    }

    public rx.Single<?> cashIn(final double amount, String reasonId) {

        final BigDecimal largeAmount = Utilities.toMoney(amount);

        // The cashier must be in, or the chain fails with CASHIER_IN_NOT_PERFORMED, before the
        // loan is posted. The 42-second timeout covers those steps but not the fiscal print
        // composed after it. The drawer refresh runs only once everything, the print included, has
        // succeeded.
        return requireCashierIn()
                .flatMap((Boolean state) -> performCashIn(largeAmount, reasonId, state))
                .timeout(42L, TimeUnit.SECONDS)
                .compose(fiscalPrintTransform(largeAmount, true))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this.refreshAction);
    }

    private rx.Single performCashIn(BigDecimal amount, String reason, Boolean state) {

        // Negative amounts are rejected with AMOUNT_CANNOT_BE_NEGATIVE. A zero amount calls no
        // server and returns rx.Single.a("") so the chain still goes on.
        if (amount.doubleValue() < 0) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.AMOUNT_CANNOT_BE_NEGATIVE));
        }

        // With 0.00, maybePrintFiscal also prints nothing, since it only prints positive amounts.
        if (amount.signum() == 0) {
            AppLogger.logDebug("CashDrawerManager", "skip 0 value in printFiscalCashIn TODO rework");
            return rx.Single.just("");
        }

        final CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.CashIn;
        item.amount = amount;
        item.reasonId = reason;

        return ApiCallback.observe(() -> cashInCall(item));
    }

    private retrofit2.Call cashInCall(CashDrawerItem item) {
        return apiService().cashDrawerMakeLoan(item);
    }

    private rx.Single.Transformer<Object, Object> fiscalPrintTransform(final BigDecimal amount, final boolean isCashIn) {
        return (j -> maybePrintFiscal(amount, isCashIn, j));
    }

    /**
     * Appends a fiscal print step after the server result only when the amount is positive,
     * printing is enabled in the print module and a fiscal printer is registered; otherwise the
     * job is returned unchanged. isCashIn chooses between a cash-in and a cash-out receipt.
     */
    private rx.Single maybePrintFiscal(final BigDecimal amount, final boolean isCashIn, rx.Single currentJob) {

        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            return currentJob;
        }

        FiscalPrinter fp = this.context.getPrintModule().isPrintEnabled() ? HardwareRegister.getFiscalPrinter() : null;

        if (fp != null) {

            final FiscalPrinter finalPrinter = fp;

            currentJob = currentJob.flatMap((rx.functions.Func1<Object, rx.Single>) ignored -> printFiscal(isCashIn, finalPrinter, amount, ignored));
        }

        return currentJob;
    }

    private static rx.Single printFiscal(boolean isCashIn, FiscalPrinter finalPrinter, BigDecimal amount, Object ignored) {

        // onErrorReturn replaces a print failure with the value from Utilities.logErrorHandler, so
        // a failed receipt does not fail a drawer operation that has already reached the server.
        ThrowableMapper mapper = PrintManager.createRetryErrorHandler(null, false, false, false, null);
        rx.Single mainJob = isCashIn ? finalPrinter.printFiscalCashIn(amount, mapper) : finalPrinter.printFiscalCashOut(amount, mapper);
        return mainJob.onErrorReturn(Utilities.logErrorHandler);
    }

    public rx.Single<?> cashOut(final double amount, String reason) {

        final BigDecimal largeAmount = Utilities.toMoney(amount);

        // ensureBalance first requires the cashier to be in and the amount to be within the stored
        // balance; then the pick-up is posted and a fiscal cash-out receipt is printed. Here the
        // timeout is scheduled on the main thread.
        return this.ensureBalance(amount)
                .flatMap((Boolean state) -> performCashOut(largeAmount, reason, state))
                .timeout(42L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .compose(fiscalPrintTransform(largeAmount, false))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this.refreshAction);
    }

    /**
     * Same rules as performCashIn: negative amounts fail, and zero posts nothing and prints
     * nothing.
     */
    private rx.Single performCashOut(BigDecimal amount, String reason, Boolean state) {

        if (amount.doubleValue() < 0) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.AMOUNT_CANNOT_BE_NEGATIVE));
        }

        if (amount.signum() == 0) {
            AppLogger.logDebug("CashDrawerManager", "skip 0 value in printFiscalCashIn TODO rework");
            return rx.Single.just("");
        }

        final CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.CashOut;
        item.amount = amount;
        item.reasonId = reason;

        return ApiCallback.observe(() -> cashOutCall(item));
    }

    private retrofit2.Call cashOutCall(CashDrawerItem item) {
        return apiService().cashDrawerMakePickUp(item);
    }

    public rx.Single<?> check(final double amount) {

        // Checks post a Check item with no fiscal print and no zero shortcut, so 0.00 is still
        // sent to the server.
        return requireCashierIn()
                .flatMap((Boolean state) -> performCheck(amount, state))
                .timeout(42L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this.refreshAction);
    }

    private rx.Single performCheck(double amount, Boolean state) {

        final BigDecimal thisAmount = Utilities.toMoney(amount);

        if (thisAmount.doubleValue() < 0) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.AMOUNT_CANNOT_BE_NEGATIVE));
        }

        final CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.Check;
        item.amount = thisAmount;

        return ApiCallback.observe(() -> checkCall(item));
    }

    private retrofit2.Call checkCall(CashDrawerItem item) {
        return apiService().addCashDrawerCheckItem(item);
    }

    private rx.Single<Boolean> requireCashierIn() {
        return cashierState().doOnSuccess(b -> checkCashierInPerformed(b));
    }

    /**
     * A throw inside doOnSuccess becomes an error of the Single, so every caller of
     * requireCashierIn fails with CASHIER_IN_NOT_PERFORMED while the cashier is out.
     */
    private static void checkCashierInPerformed(Boolean state) {
        if (!state) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.CASHIER_IN_NOT_PERFORMED));
        }
    }

    public rx.Single<?> bankWithdraw(double amount) {

        final BigDecimal largeAmount = Utilities.toMoney(amount);

        // Bank withdrawals need the balance check and print a fiscal cash-out receipt; a zero
        // amount is posted to the server but not printed.
        return this.ensureBalance(amount)
                .flatMap((Boolean state) -> performBankWithdraw(largeAmount, state))
                .timeout(42L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .compose(fiscalPrintTransform(largeAmount, false))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this.refreshAction);
    }

    private rx.Single performBankWithdraw(BigDecimal amount, Boolean state) {

        if (amount.doubleValue() < 0) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.AMOUNT_CANNOT_BE_NEGATIVE));
        }

        final CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.BankWithdraw;
        item.amount = amount;

        return ApiCallback.observe(() -> bankWithdrawCall(item));
    }

    private retrofit2.Call bankWithdrawCall(CashDrawerItem item) {
        return apiService().addCashDrawerCheckItem(item);
    }

    private rx.Single<Boolean> ensureBalance(final double amount) {

        // Zip needs both values, so this waits for the cashier state and the first drawer info; an
        // error from requireCashierIn ends the chain before checkBalance runs.
        return requireCashierIn().zipWith(drawerInfo(), (Boolean isIn, CashDrawerInfo drawerInfo) -> checkBalance(amount, isIn, drawerInfo));
    }

    private static Boolean checkBalance(double amount, Boolean isIn, CashDrawerInfo drawerInfo) {

        // The comparison uses the last stored drawer info, not a fresh fetch: with a balance of
        // 50.00, an amount of 60 fails with AMOUNT_GREATER_BALANCE while exactly 50.00 passes.
        if (Utilities.toMoney(amount).compareTo(drawerInfo.balance) > 0) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.AMOUNT_GREATER_BALANCE));
        }

        return isIn;
    }

    public rx.Observable<CashDrawerInfo> drawerInfoStream() {
        return this.drawerInfoSubject.asObservable();
    }

    public rx.Single<?> tips(final double amount) {

        final BigDecimal largeAmount = Utilities.toMoney(amount);

        // Tips require the cashier to be in and print a fiscal cash-in receipt for positive
        // amounts.
        return requireCashierIn()
                .flatMap((Boolean state) -> performTips(largeAmount, state))
                .timeout(42L, TimeUnit.SECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .compose(fiscalPrintTransform(largeAmount, true))
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                .doOnSuccess(this.refreshAction);
    }

    private rx.Single performTips(BigDecimal amount, Boolean state) {

        if (amount.doubleValue() < 0) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.AMOUNT_CANNOT_BE_NEGATIVE));
        }

        final CashDrawerItem item = new CashDrawerItem();
        item.activity = CashDrawerItem.CashDrawerAct.Tips;
        item.amount = amount;

        return ApiCallback.observe(() -> tipsCall(item));
    }

    private retrofit2.Call tipsCall(CashDrawerItem item) {
        return apiService().addCashDrawerCheckItem(item);
    }

    /** Opens the drawer; force is handed to PrintManager.openCashDrawer. */
    public void open(boolean force) {
        this.context.getPrintModule().openCashDrawer(force);
    }

    public void openCashDrawer() {

        this.context.getPrintModule().openCashDrawer(false);
    }

    public rx.Single<CashDrawerInfo> fetchDrawerInfoAndStore() {
        // Publishing on success is what delivers new balances to drawerInfoStream subscribers and
        // to later ensureBalance checks.
        return fetchDrawerInfo().doOnSuccess(this::storeDrawerInfo);
    }


    /** Whether the cashier is in (the cash drawer screen's open/closed state). */
    public rx.Single<Boolean> loadDrawerStatus() {
        return cashierState();
    }

    /** Prints the report of a cash drawer entry, fetched by its id. Failures are only logged. */
    public void print(CashDrawerItem item) {
        ApiCallback.observe(() -> apiService().getReportById(item.id))
                .flatMap(response -> this.context.getPrintModule().printXReport(response.value, false))
                .subscribe(result -> { }, AppLogger::logException);
    }
}
