/*
 * Drives a fiscal printer through a remote FiscalCore service and implements the app's fiscal
 * printer, kitchen receipt printer and cash drawer roles in one singleton. Each printing or
 * configuration entry point first runs tryInitializeAndConnect, which lazily creates the service
 * connection, waits for the core and optionally runs a document-count step. The entry point then
 * hands a block of core calls to doWork, which runs it on printerScheduler with a 42-second
 * timeout. Every core call records failures in a shared ExceptionCallback, and check() after each
 * call turns a recorded error into a PosFailThrowable that aborts the rest of the block.
 * Non-fiscal documents are delegated to a PrintHelper that calls back into printLines.
 */
package com.ixtavex.ypos.terminal.mspos;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import com.fiscal.driver.remote.FiscalCore;
import com.device.fiscal.core.FiscalExceptionCallback;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.OperationStage;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.ui.ThrowingAction;
import com.ixtavex.ypos.terminal.common.ui.ThrowingBiAction;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.core.models.PinPadData;
import com.ixtavex.ypos.terminal.hardware.CashDrawer;
import com.ixtavex.ypos.terminal.hardware.FiscalPrinter;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptModel;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper;
import com.ixtavex.ypos.terminal.hardware.receipt.ReceiptFormatter2;
import com.ixtavex.ypos.terminal.mspos.fragments.MsPosSettingsFragment;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Fiscal receipts, Z report, cash in/out, raw lines, cash drawer and device configuration all go
 * through the same connect-then-doWork pipeline, so they share one connection object and one
 * scheduler.
 */
public class MsPosFiscalPrinter implements CashDrawer, FiscalPrinter, KitchenReceiptPrinter {

    /**
     * Tag used for the debug log lines written by printRecItem and printRecItemPay.
     */
    private static final String LOG_TAG = "MsPosFiscalPrinter";


    /**
     * AppSettings key under which MsPosSettings is loaded by the constructor and written back by
     * saveSettings.
     */
    public static final String SETTINGS_SP_KEY = "mspos_settings_";

    /**
     * Created during class initialization, before the static block below, so the registered object
     * is this same instance returned by getInstance.
     */
    private static MsPosFiscalPrinter instance = new MsPosFiscalPrinter();

    static {
        // Registering one object in all three roles means the fiscal printer, kitchen printer and
        // cash drawer share its connection, settings and stage guard.
        HardwareRegister.registerFiscalPrinter(instance);
        HardwareRegister.registerKitchenPrinter(instance);
        HardwareRegister.registerCashDrawer(instance);
    }

    /**
     * Lazily built by getTaxNumberByRate on first use; it maps a whole-percent tax rate to a
     * device tax number.
     */
    private SparseArray<Integer> taxes;

    /**
     * The class also has a public constructor, so this accessor only returns the instance created
     * and registered statically.
     */
    public static MsPosFiscalPrinter getInstance() {
        return instance;
    }

    /**
     * Set by initDevice once conn has been created, and checked by ensureInitializedAndConnected
     * to skip initDevice on later calls.
     */
    private boolean initialized;


    // Все операции с принтером выполняются на одном потоке
    private Scheduler printerScheduler = AndroidSchedulers.from(MainThreadRunner.getHandler().getLooper());

    /**
     * Guards named long-running operations: registerKKT, setOfdSettings, setParamsSettings and
     * doRawWork return without doing anything when tryStart refuses their name, and release it in
     * doAfterTerminate.
     */
    private OperationStage stage = new OperationStage();

    /**
     * Receives this printer so its receipts and reports come back through printLines, and it
     * supplies the scheduler transformer composed onto every Single here.
     */
    private final PrintHelper documentPrinter = new PrintHelper(this);

    /**
     * Null until initDevice runs; connect, isConnected and tryInitializeAndConnect all read it
     * after ensureInitializedAndConnected has run initDevice.
     */
    private FiscalCoreServiceConnection conn;

    /**
     * Mutable settings object shared with the settings fragment via getSettings; changes persist
     * only after saveSettings.
     */
    private MsPosSettings settings;

    /**
     * Falls back to MsPosSettings.newDefault when nothing has been stored under SETTINGS_SP_KEY,
     * so settings is non-null after construction.
     */
    public MsPosFiscalPrinter() {
        settings = AppSettings.getObjectSetting(SETTINGS_SP_KEY, MsPosSettings.class);
        if (settings == null) {
            settings = MsPosSettings.newDefault();
        }
    }

    /**
     * Device tax numbers; getTaxNumberByRate maps rates 18 and 20 to TaxNum18, 10 to TaxNum10 and
     * 0 to TaxNumNO.
     */
    public static final int TaxNum18 = 0; //	НДС 18/118
    public static final int TaxNum10 = 1; // 	НДС 10/110
    public static final int TaxNum18_118 = 2; // 	Расч.ставка 18/118
    public static final int TaxNum10_110 = 3; // Расч.ставка 10/110
    public static final int TaxNum0 = 4;
    public static final int TaxNumNO = 5; // Без налога

    /**
     * Receipt type codes passed to core.setTimeout to open a document: sale or sale refund in
     * printFiscalReceipt, pay-in or pay-out for cash movements, and the non-fiscal type in
     * printLines.
     */
    public static final int RecTypeSellSell = 1; // Чек прихода
    public static final int RecTypeSellRefund = 3; // Чек возврата прихода
    public static final int RecTypeBuy = 2; // Чек расхода
    public static final int RecTypeBuyRefund = 4; // Чек возврата расхода
    public static final int RecTypeCorrectionRec = 19;

    public static final int RecTypeUnfiscal = 9; // Нефискальный чек
    public static final int RecTypePayIn = 7; // Внесение
    public static final int RecTypePayOut = 8; // Выплата

    /**
     * Payment type codes passed as the first argument of printTextWithAlign by printRecItemPay.
     */
    public static final int PayTypeCash = 0; // Наличные
    public static final int PayTypeCard = 1; // Карта

    public static final int DayStateDayOpen = 1;
    public static final int DayStateDayClosed = 0;

    public static final int RecStateOpened = 0;
    public static final int RecStateTotal = 1;
    public static final int RecStateClosed = 2;

    public static final int CorrectionRecTypeIndependent = 0;
    public static final int CorrectionRecTypeByOrder = 1;


    // тип документа
    public static final int CurrentDocNoDoc = 0;
    /**
     * Document type codes as bit-like values; none of them is read by the methods in this class.
     */
    public static final int CurrentDocFiscalizationReport = 1;
    public static final int CurrentDocDayOpenReport = 2;
    public static final int CurrentDocCashReceipt = 4;
    public static final int CurrentDocDayCloseReport = 8;
    public static final int CurrentDocFiscalCloseReport = 16;
    public static final int CurrentDocBSO = 17;
    public static final int CurrentDocChangedRegistrationParamsReport = 19;
    public static final int CurrentDocReplacedFnRegistrationReport = 18;
    public static final int CurrentDocCorrectionCashReceipt = 20;
    public static final int CurrentDocCorrectionBSO = 21;
    public static final int CurrentDocCurrentCalculationStateReport = 23;


    /**
     * A missing or failing connection, a rejected core call or a rate without a tax number ends
     * the Single with an error; otherwise it emits the data with the device's daily count.
     */
    @Override
    public Single<FiscalReceiptData> printFiscalReceipt(final FiscalReceiptModel model, final ThrowableMapper mapper) {

        // receiptNumber stays -1 unless the work block reaches getDailyCount at its end, and the
        // outer map emits this same object.
        final FiscalReceiptData data = new FiscalReceiptData(-1);
        return tryInitializeAndConnect(mapper, true, true)
                .flatMap((FiscalCore core) -> {
                    return doWork(callback -> {

                        // The font override is applied before any text, and again before the order
                        // number banner.
                        setupFontSize(core, callback);

                        final String cashierName = model.cashierName;
                        // The cashier name from the model goes to setReference and the tax mode
                        // (when non-zero) to setDensity before the document is opened.
                        core.setReference(cashierName, callback);
                        callback.check();

                        final int taxMode = settings.taxMode;
                        // A taxMode of 0 skips the setDensity call entirely.
                        if (taxMode != 0) {
                            core.setDensity(taxMode, callback);
                            callback.check();
                        }

                        // Opens the document as a sale or a sale refund depending on
                        // model.isRefund.
                        core.setTimeout(model.isRefund ? RecTypeSellRefund : RecTypeSellSell, callback);
                        callback.check();

                        // Runs before the line items so any pin-pad tags are attached to this
                        // receipt.
                        addSkyTechTagsIfPossible(core, callback, model);

                        // Теперь рисуем реальные позиции
                        List<FiscalReceiptModel.FiscalOrderedItem> list = model.orderedItems;

                        for (int i = 0; i < list.size(); i++) {
                            FiscalReceiptModel.FiscalOrderedItem item = list.get(i);
                            // intValue truncates the rate, so 20.0 becomes 20 and maps to
                            // TaxNum18, while 5.5 becomes 5 and throws TAX_NOT_FOUND.
                            final int taxNumberByRate = getTaxNumberByRate(item.taxRate.intValue());
                            core.setBaudRate(taxNumberByRate, callback);
                            callback.check();

                            printRecItem(core, callback, item.priceOneFinal, item.title, item.qty);
                            callback.check();
                        }

                        // Чаевые, наценка и сервисный сбор одной позицией
                        final BigDecimal extraAmount = model.tipsAmount.add(model.surchargeAmount).add(model.serviceFeeAmount);
                        if (extraAmount.compareTo(BigDecimal.ZERO) > 0) {
                            final int taxNumberByRate = getTaxNumberByRate(0);
                            core.setBaudRate(taxNumberByRate, callback);
                            callback.check();

                            printRecItem(core, callback, extraAmount, "Доп.Услуги", 1);
                            callback.check();
                        }

                        // With no rounding delta only feedPaper runs; otherwise the formatted
                        // total is passed to setCashierName instead.
                        if (model.roundedDelta.compareTo(BigDecimal.ZERO) == 0) {
                            core.feedPaper(callback);
                        } else {
                            String text = Formatter.formatAmount(model.totalAmount);
                            core.setCashierName(text, callback);
                        }
                        callback.check();

                        // Card is printed before cash, and each line appears only for an amount
                        // above zero.
                        if (model.cardAmount.compareTo(BigDecimal.ZERO) > 0) {
                            printRecItemPay(core, callback, PayTypeCard, model.cardAmount, "ЭЛЕКТРОННЫМИ:");
                            callback.check();
                        }
                        if (model.cashAmount.compareTo(BigDecimal.ZERO) > 0) {
                            printRecItemPay(core, callback, PayTypeCash, model.cashAmount, "ПРИНЯТО ОТ КЛИЕНТА НАЛИЧНЫМИ:");
                            callback.check();
                        }
                        // Change is derived from what was tendered: total 950 with cash 1000 and
                        // card 0 gives 1000 minus 950, so a cash line of 50 is printed under the
                        // change label.
                        final BigDecimal needPaid = model.cardAmount.add(model.cashAmount);
                        if (needPaid.compareTo(model.totalAmount) > 0) {
                            printRecItemPay(core, callback, PayTypeCash, needPaid.subtract(model.totalAmount), "СДАЧА:");
                            callback.check();
                        }

                        // Номер заказа в конце чека, если включено в настройках
                        if (AppSettings.isPrintOrderNumberOnFiscalReceipt()) {
                            setupFontSize(core, callback);
                            for (String str : ReceiptFormatter2.centerBanner(String.valueOf(model.orderNumber), getLineLength(PrintMode.NORMAL))) {
                                core.printText(0, str, callback);
                                callback.check();
                            }
                        }

                        // Closes the document; getDailyCount is read only after the footer has
                        // gone through without an error.
                        core.printFooter(callback);
                        callback.check();

                        data.receiptNumber = core.getDailyCount(callback);
                    }, core, mapper, true);
                })
                .map(o -> data)
                .compose(documentPrinter.getSchedulerTransformer());
    }

    /**
     * Looks through the pin-pad results for string values under the keys MSPOS_1085 and MSPOS_1086
     * and passes each one found to setParameter under tag 1085 or 1086; null pin-pad data does
     * nothing.
     */
    private void addSkyTechTagsIfPossible(FiscalCore core, ExceptionCallback callback, FiscalReceiptModel model)
            throws RemoteException {
        final List<PinPadData> pinPadData = model.pinPadData;
        if (pinPadData == null) {
            return;
        }

        // Ищем эти теги
        String tag1085 = null;
        // The first string value found for each key wins; later entries cannot replace it.
        String tag1086 = null;

        // Entries with empty additionalInfo are skipped, values that are not strings are ignored,
        // and JSON parse failures are logged without stopping the scan.
        scanPinPadData:
        for (PinPadData padData : pinPadData) {
            final String extraJson = padData.additionalInfo;
            if (Utilities.isEmptyText(extraJson)) {
                continue;
            }
            try {
                Map map = JsonUtils.fromJson(extraJson, Map.class);
                if (tag1085 == null) {
                    Object o = map.get("MSPOS_1085");
                    if (o instanceof String) {
                        tag1085 = (String) o;
                    }
                }
                if (tag1086 == null) {
                    Object o = map.get("MSPOS_1086");
                    if (o instanceof String) {
                        tag1086 = (String) o;
                    }
                }
                if (tag1085 != null && tag1086 != null) {
                    // Stops scanning once both tags are known, so later pin-pad entries are not
                    // parsed.
                    break scanPinPadData;
                }
            } catch (Throwable e) {
                AppLogger.logException(e);
            }
        }

        // Each tag is sent only if some entry supplied it, and a device error on either one aborts
        // the receipt through check().
        if (tag1085 != null) {
            core.setParameter(1085, tag1085, callback);
            callback.check();
        }
        if (tag1086 != null) {
            core.setParameter(1086, tag1086, callback);
            callback.check();
        }
    }

    // Теперь, если включено, ставим сами кегель
    private void setupFontSize(FiscalCore core, ExceptionCallback callback) throws RemoteException {
        // When the override is off the device keeps its own size and no core call is made.
        if (settings.fontSizeOverrideEnabled) {
            core.setLineSpacing(settings.fontSize, callback);
            callback.check();
        }
    }

    /**
     * Prints a payment line with the formatted amount and a label, and does not check the callback
     * itself; each caller runs check() right after.
     */
    private void printRecItemPay(FiscalCore core, ExceptionCallback callback, int payType, BigDecimal amount, String name) throws RemoteException {
        final String text = Formatter.formatAmount(amount);
        core.printTextWithAlign(payType, text, name, callback);

        AppLogger.logDebug(LOG_TAG, "printRecItemPay a: " + text + " type " + payType + " name " + name);
    }

    /**
     * Sends one position as quantity text, formatted unit price, name and an empty fourth
     * argument; it is public and static and leaves check() to the caller.
     */
    public static void printRecItem(FiscalCore core, ExceptionCallback callback,
                                    BigDecimal price, String name, int quantity) throws RemoteException {
        final String text = Formatter.formatAmount(price);
        final String q = Integer.toString(quantity);
        core.setCustomerInfo(q, text, name, "", callback);
        AppLogger.logDebug(LOG_TAG, "printRecItem a: " + text + " qty " + q + " name " + name);
    }

    /**
     * Builds the rate table on first call; a rate missing from it, such as 5, throws
     * PosFailThrowable with TAX_NOT_FOUND_IN_DEVICE_MEMORY, and 20 shares TaxNum18 with 18.
     */
    private int getTaxNumberByRate(int rate) {
        if (taxes == null) {
            SparseArray<Integer> map = new SparseArray<>();
            map.put(0, TaxNumNO);
            map.put(10, TaxNum10);
            map.put(18, TaxNum18);
            map.put(20, TaxNum18);
            this.taxes = map;
        }

        // -1 is the sentinel for a missing key, since no table value equals it.
        final Integer num = taxes.get(rate, -1);
        if (num == -1) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.TAX_NOT_FOUND_IN_DEVICE_MEMORY));
        }
        return num;
    }

    /**
     * After the font override, calls setDebug(true) and then passes the current cashier name to
     * setLogin, checking each call.
     */
    @Override
    public Single<Object> printFiscalZReport(ThrowableMapper mapper) {

        return tryInitializeAndConnect(mapper, true, true)
                .flatMap((FiscalCore core) -> doWork(callback -> {
                    setupFontSize(core, callback);

                    core.setDebug(true, callback);
                    callback.check();

                    core.setLogin(getCashier(), callback);
                    callback.check();

                }, core, mapper, true))
                .compose(documentPrinter.getSchedulerTransformer());
    }

    /**
     * Falls back to "-" when the kitchen module has no current employee.
     */
    private String getCashier() {
        final Employee employee = PosAccount.getSession().getKitchenModule().currentEmployee();
        return employee != null ? employee.getFullNameSafe() : "-";
    }

    @Override
    public Single<Object> printFiscalCashIn(BigDecimal amount, ThrowableMapper mapper) {
        return internalCashInOut(amount, mapper, true);
    }

    @Override
    public Single<Object> printFiscalCashOut(BigDecimal amount, ThrowableMapper mapper) {
        return internalCashInOut(amount, mapper, false);
    }

    /**
     * inOrOut true opens a pay-in with the "Внесение" label and false a pay-out with "Изъятие";
     * the amount is printed once as a quantity-1 position and once as an aligned line with payment
     * type 0.
     */
    private Single<Object> internalCashInOut(BigDecimal amount,
                                        ThrowableMapper mapper, boolean inOrOut) {
        return tryInitializeAndConnect(mapper, true, true)
                .flatMap((FiscalCore core) -> doWork(callback -> {
                    setupFontSize(core, callback);

                    // The same amount text is reused for the item line and the aligned line, so
                    // both show one value.
                    int recType = inOrOut ? RecTypePayIn : RecTypePayOut;
                    core.setTimeout(recType, callback);
                    callback.check();

                    final String text = Formatter.formatAmount(amount);
                    core.setCustomerInfo("1", text,
                            inOrOut ? "Внесение" : "Изъятие", "", callback);
                    callback.check();

                    core.feedPaper(callback);
                    callback.check();

                    core.printTextWithAlign(0, text, "", callback);
                    callback.check();

                    core.printFooter(callback);
                    callback.check();
                }, core, mapper, true))
                .compose(documentPrinter.getSchedulerTransformer());
    }

    /**
     * One ExceptionCallback serves both the header step and the work, so an error recorded but not
     * checked by the header step surfaces at the first check() inside work.
     */
    private Single<? extends String> doWork(ThrowingAction<ExceptionCallback> work, FiscalCore core,
                                       ThrowableMapper mapper, boolean doHeaderCheck) {

        final ExceptionCallback callback = new ExceptionCallback();

        // Header step: it runs only when doHeaderCheck is true, and prints a header whenever
        // getTaxRateCount returns anything other than 2. Its own failures are logged and swallowed
        // so they never fail the operation.
        final Action0 action = () -> {
            if (!doHeaderCheck) {
                return;
            }
            try {
                final int rates = core.getTaxRateCount(callback);
                if (rates != 2) {
                    core.printHeader(callback);
                    callback.check();
                }
            } catch (Throwable e) {
                AppLogger.logException(e);
            }
        };

        // The block runs header step, then work, and emits an empty string; it times out after 42
        // seconds on printerScheduler. On any error, including the timeout, the header step is run
        // again before the error is handed on with the mapper.
        return RxHelper.supplyWithErrorHandling(() -> Single.fromCallable(() -> {
                    action.call();
                    work.call(callback);
                    return "";
                })
                        .timeout(42, TimeUnit.SECONDS, printerScheduler)
                        .doOnError(error -> {
                            // При ошибке повторяем проверку
                            action.call();
                        }),
                mapper, "", printerScheduler);
    }


    /**
     * The five documents below are formatted by PrintHelper, which prints through this object's
     * printLines.
     */
    @Override
    public Single<Object> printReceipt(ReceiptToPrint toPrint, ThrowableMapper mapper) {
        return documentPrinter.printReceipt(toPrint, mapper);
    }

    @Override
    public Single<Object> printKitchenReceipt(OrderToPrint toPrint, ThrowableMapper mapper) {
        return documentPrinter.printKitchenReceipt(toPrint, mapper);
    }

    @Override
    public Single<Object> printDeliveryReceipt(DeliveryReceiptToPrint toPrint, ThrowableMapper mapper) {
        return documentPrinter.printDeliveryReceipt(toPrint, mapper);
    }

    @Override
    public Single<Object> printXReport(ReportToPrint toPrint, ThrowableMapper mapper) {
        return documentPrinter.printXReport(toPrint, mapper);
    }

    @Override
    public Single<Object> printZReport(ReportToPrint toPrint, ThrowableMapper mapper) {
        return documentPrinter.printZReport(toPrint, mapper);
    }

    /**
     * Opens a non-fiscal document, prints every line unaligned and closes it with the footer. The
     * connect step skips the document-count call, and printMode has no effect here.
     */
    @Override
    public Single<Object> printLines(List<String> lines, ThrowableMapper mapper, PrintMode printMode) {
        return tryInitializeAndConnect(mapper, false, true)
                .flatMap((FiscalCore core) -> doWork(callback -> {

                    setupFontSize(core, callback);

                    core.setTimeout(RecTypeUnfiscal, callback);
                    callback.check();

                    for (String line: lines) {
                        core.printText(0, line, callback);
                        callback.check();
                    }

                    core.printFooter(callback);
                    callback.check();
                }, core, mapper, true))
                .compose(documentPrinter.getSchedulerTransformer());
    }

    /**
     * Returns null for any id, so loading by id does nothing; the singleton is obtained through
     * onUserSelect instead.
     */
    @Override
    public HardwareDevice tryLoad(String deviceId, HardwareRegister.DeviceType forDeviceType) {
        return null;
    }

    @Override
    public HardwareDevice onUserSelect() {
        return this;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        return false;
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        return false;
    }

    /**
     * Shows the settings fragment as a dialog tagged with the fragment's log tag; the fragment
     * edits the object returned by getSettings.
     */
    @Override
    public void openConfiguration(BaseActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        final BaseFragment fragment = MsPosSettingsFragment.newInstance();
        fragment.show(fm, fragment.getLogTag());
    }

    /**
     * Runs initDevice only while initialized is false, then asks isConnected and calls connect
     * only when that answer is false.
     */
    private Single<Object> ensureInitializedAndConnected() {
        Single<Object> observable = Single.just(new Object());
        if (!initialized) {
            observable = observable.flatMap((Object o) -> initDevice());
        }
        return observable
                .flatMap((Object o) -> isConnected())
                .flatMap((Boolean aBoolean) -> {
                    if (aBoolean) {
                        return Single.just(Utilities.ignoreToken);
                    }
                    return connect();
                });
    }

    /**
     * conn must already exist, which ensureInitializedAndConnected guarantees by running
     * initDevice first.
     */
    private Single<Object> connect() {
        return conn.connectAsSingle();
    }

    /**
     * Emits false right away when the connection has no core. Otherwise it polls core.isConnected
     * every 100 ms on the computation scheduler and emits true on the first success. After 30
     * seconds without one it emits false, and the result is delivered on printerScheduler.
     */
    private Single<Boolean> isConnected() {
        final Scheduler scheduler = printerScheduler;

        return Single.fromCallable(() -> {
                    return conn.getCore();
                })
                .flatMap((FiscalCore core) -> {
                    if (core == null) return Single.just(false);
                    return Observable.interval(0, 100, TimeUnit.MILLISECONDS, Schedulers.computation())
                            .filter(i -> {
                                try {
                                    // An exception from the remote call counts as not connected
                                    // for that tick, and polling goes on.
                                    return core.isConnected();
                                } catch (Throwable e) {
                                    AppLogger.logException(e);
                                }
                                return false;
                            })
                            .take(1)
                            .toSingle()
                            .timeout(30, TimeUnit.SECONDS, Schedulers.computation())
                            .observeOn(scheduler)
                            .map(o -> true)
                            .onErrorReturn(throwable -> false);
                });

    }

    /**
     * Calling it again after initialization returns immediately. The connection object is created
     * lazily inside the callable, so nothing happens until the Single is subscribed.
     */
    public Single<?> initDevice() {
        if (initialized) {
            return Single.just(Utilities.ignoreToken);
        }

        // The permission helper is fetched here before the connection is created; its return value
        // is not used.
        Application.getInstance().getPermissionHelper();

        return Single.fromCallable(() -> {

            // initialized is set only after the constructor returns, so a constructor failure
            // leaves the next call free to try again.
            conn = new FiscalCoreServiceConnection(Application.getInstance(), true);
            initialized = true;
            return "";
        });
    }

    // Предварить выполнение чего-то из функций, требующих подключения к принтеру
    private Single<FiscalCore> tryInitializeAndConnect(ThrowableMapper mapper, boolean doHeaderCheck, boolean closeOnError) {
        // Connection attempts that take longer than 42 seconds fail with UNABLE_CONNECT_TO_DEVICE.
        // The mapper decides about each failure: if its first emission arrives, connecting is
        // retried on printerScheduler, and if it errors, as with Observable::error, that error
        // ends the Single.
        return ensureInitializedAndConnected()
                .timeout(42, TimeUnit.SECONDS, Single.error(new PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
                .retryWhen(obs -> obs.flatMap(throwable -> {
                    return mapper.call(throwable).take(1).observeOn(printerScheduler);
                }))
                .map(o -> conn.getCore())
                .flatMap((FiscalCore core) -> {
                    // With doHeaderCheck true the core is used once before the caller's work: when
                    // getDocumentCount reports zero, the cashier name is sent with
                    // setCustomerName. closeOnError is passed on as doWork's header flag for this
                    // step.
                    if (!doHeaderCheck) {
                        return Single.just(core);
                    }
                    return doWork(callback -> {
                        final int docCount = core.getDocumentCount(callback);
                        callback.check();

                        if (docCount == 0) {
                            core.setCustomerName(getCashier(), callback);
                            callback.check();
                        }
                    }, core, mapper, closeOnError)
                            .map(o -> core);
                });
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public String getPreferredKitchenLangCode() {
        return "ru";
    }

    @Override
    public boolean helperWillWorkOnNewThread() {
        return true;
    }

    /**
     * The display name and id are fixed strings; getId is the identifier this device answers to in
     * the hardware register.
     */
    @Override
    public String getDisplayname() {
        return "MSPOS";
    }

    @Override
    public String getId() {
        return "MS_POS_ID";
    }

    @Override
    public Single<Object> warmUp() {
        return Single.just(Utilities.ignoreToken);
    }

    public String getDebugInfo() {
        return "nothing";
    }

    /**
     * One configured length for all print modes, so the printMode argument is ignored.
     */
    @Override
    public int getLineLength(PrintMode printMode) {
        return settings.lineLength;
    }

    /**
     * Runs once at a time under the "registration" stage and reports the outcome itself, with a
     * toast on success or a logged error and dialog on failure. outsideRegisterMode picks
     * printItem, which also takes corr_reason, over addItem.
     */
    public void registerKKT(boolean outsideRegisterMode, MsPosRegisterInfo info) {
        if (!stage.tryStart("registration")) {
            return;
        }
        // Observable::error makes the mapper re-emit each failure, so connection errors are not
        // retried and go straight to the error dialog.
        final ThrowableMapper mapper = Observable::error;

        tryInitializeAndConnect(mapper, false, true)
                .flatMap((FiscalCore core) -> {
                    return doWork(callback -> {
                        if (outsideRegisterMode) {
                            core.printItem(info.corr_reason, info.cashier, info.inn, info.reg_num,
                                    info.tax, info.op_mode, info.gambling, info.lottery, info.agent,
                                    callback);
                        } else {
                            core.addItem(info.cashier, info.inn, info.reg_num, info.tax, info.op_mode,
                                    info.gambling, info.lottery, info.agent, callback);
                        }
                        callback.check();
                    }, core, mapper, true);
                })
                .compose(documentPrinter.getSchedulerTransformer())
                .doAfterTerminate(() -> stage.markDone("registration"))
                .subscribe(o -> Toaster.show((Context) null, R.string.done),
                        throwable -> {
                            AppLogger.logException(throwable);
                            ErrorHandler.createErrorDialog(throwable);
                        });
    }

    /**
     * Needs the connection but skips the document-count step; a single unlockDevice call is
     * checked and then the Single completes.
     */
    @Override
    public Single<Object> openCashDrawer(ThrowableMapper mapper) {
        return tryInitializeAndConnect(mapper, false, true)
                .flatMap((FiscalCore core) -> doWork(callback -> {

                    core.unlockDevice(callback);
                    callback.check();

                }, core, mapper, true))
                .compose(documentPrinter.getSchedulerTransformer());
    }

    /**
     * For the cash drawer type it only opens the drawer. Otherwise it prints a greeting, the
     * current time, the line length and font settings, and a random string exactly lineLength
     * characters long, so wrapping can be checked on paper.
     */
    @Override
    public Single<Object> test(ThrowableMapper mapper, HardwareRegister.DeviceType forDeviceType) {
        if (forDeviceType == HardwareRegister.DeviceType.CASH_DRAWER) {
            return openCashDrawer(mapper);
        }
        final int lineLength = getLineLength(PrintMode.NORMAL);

        List<String> stringList = new ArrayList<>();
        stringList.add("Hello World, Привет Мир");
        stringList.add(Formatter.formatDateTime(Clock.now(), true, false, false));
        stringList.add("Line Length " + lineLength + ". Font size " + settings.fontSize + "." +
                " Override font size " + settings.fontSizeOverrideEnabled);
        stringList.add("Full line " + lineLength);
        String alphanumeric = Utilities.randomAlphanumeric(lineLength);
        stringList.add(alphanumeric);

        return printLines(stringList, mapper, PrintMode.NORMAL)
                .compose(documentPrinter.getSchedulerTransformer());
    }

    /**
     * Reads OFD, organization and agent fields one core call at a time into a fresh
     * MsPosHardwareSettings. The first failed check() ends the Single with that error, and the
     * fields read before it are discarded.
     */
    public Single<MsPosHardwareSettings> getHardwareSettings() {
        final ThrowableMapper mapper = Observable::error;
        // Starts out holding an empty settings object so the final map has a value to read; the
        // work block replaces it before reading any field.
        final Ref<MsPosHardwareSettings> holder = new Ref<>(new MsPosHardwareSettings());
        final OperationStage.DelayedRemover token = new OperationStage.DelayedRemover();

        return Single.fromCallable(() -> {
                    // Runs under the "getHardwareSettings" stage with a delayed-removal token; the
                    // token is scheduled for removal with a delay of 0 once the Single terminates,
                    // on success or error.
                    stage.run("getHardwareSettings", token);
                    return "";
                })
                .flatMap((String s) -> tryInitializeAndConnect(mapper, false, false))
                .flatMap((FiscalCore core) -> {
                    return doWork(callback -> {
                        holder.value = new MsPosHardwareSettings();
                        final MsPosHardwareSettings hw = holder.value;

                        hw.ofd_name = core.getOfdName(callback);
                        callback.check();

                        hw.ofd_inn = core.getOfdInn(callback);
                        callback.check();

                        hw.ofd_hostname = core.getOfdHostname(callback);
                        callback.check();

                        hw.ofd_port = core.getOfdPort(callback);
                        callback.check();

                        hw.org_name = core.getOrgName(callback);
                        callback.check();

                        hw.org_address = core.getOrgAddress(callback);
                        callback.check();

                        hw.physical_address = core.getPhysicalAddress(callback);
                        callback.check();

                        hw.sender_email = core.getSenderEmail(callback);
                        callback.check();

                        hw.receipt_check_uri = core.getReceiptCheckUri(callback);
                        callback.check();

                        hw.fn_server_address = core.getFnServerAddress(callback);
                        callback.check();

                        hw.tax_id_cashier = core.getTaxIdCashier(callback);
                        callback.check();

                        hw.vending_serial = core.getVendingSerial(callback);
                        callback.check();

                        hw.transfer_oper_name = core.getTransferOperName(callback);
                        callback.check();

                        hw.transfer_oper_tax_id = core.getTransferOperTaxId(callback);
                        callback.check();

                        hw.transfer_oper_tel_num = core.getTransferOperTelNum(callback);
                        callback.check();

                        hw.transfer_oper_address = core.getTransferOperAddress(callback);
                        callback.check();

                        hw.pay_agent_tel_num = core.getPayAgentTelNum(callback);
                        callback.check();

                        hw.pay_agent_operation = core.getPayAgentOperation(callback);
                        callback.check();

                        hw.commission_agent_tel_num = core.getPayAgentTelNum(callback);
                        callback.check();

                        hw.contractor_tel_num = core.getContractorTelNum(callback);
                        callback.check();

                    }, core, mapper, false);
                })
                .compose(documentPrinter.getSchedulerTransformer())
                .map(s -> holder.value)
                .doAfterTerminate(() -> token.scheduleRemoval(0));
    }

    /**
     * Sends hostname, port, name and INN from the given settings and then calls resetFiscalMemory.
     * Any failing call stops the chain before resetFiscalMemory, and the result is shown as a
     * toast or an error dialog.
     */
    public void setOfdSettings(MsPosHardwareSettings settings) {
        if (!stage.tryStart("setOfdSettings")) {
            return;
        }

        final ThrowableMapper mapper = Observable::error;
        tryInitializeAndConnect(mapper, false, true)
                .flatMap((FiscalCore core) -> {
                    return doWork(callback -> {

                        core.setPassword(settings.ofd_hostname, callback);
                        callback.check();

                        core.setLanguage(settings.ofd_port, callback);
                        callback.check();

                        core.setReceiptTitle(settings.ofd_name, callback);
                        callback.check();

                        core.setHeaderText(settings.ofd_inn, callback);
                        callback.check();

                        core.resetFiscalMemory(callback);
                        callback.check();

                    }, core, mapper, true);
                })
                .compose(documentPrinter.getSchedulerTransformer())
                .doAfterTerminate(() -> stage.markDone("setOfdSettings"))
                .subscribe(o -> Toaster.show((Context) null, R.string.done),
                        throwable -> {
                            AppLogger.logException(throwable);
                            ErrorHandler.createErrorDialog(throwable);
                        });
    }

    /**
     * num picks which group of fields is sent, 1 or 2 for parameter fields and 3 for header and
     * trailer lines; any other value throws inside the work block and ends in the error dialog.
     * Each num has its own stage name, so different groups can run together, while a repeat of the
     * same group is refused.
     */
    public void setParamsSettings(MsPosHardwareSettings settings, int num) {
        String methodName = "setParamsSettings" + num;
        if (!stage.tryStart(methodName)) {
            return;
        }

        final ThrowableMapper mapper = Observable::error;
        tryInitializeAndConnect(mapper, false, true)
                .flatMap((FiscalCore core) -> {
                    return doWork(callback -> {
                        if (num == 1) {

                            core.setFooterText(settings.org_name, callback);
                            callback.check();

                            core.setCurrencyCode(settings.org_address, callback);
                            callback.check();

                            core.setPrinterName(settings.physical_address, callback);
                            callback.check();

                            core.setActivationKey(settings.sender_email, callback);
                            callback.check();

                            core.setAccessKey(settings.receipt_check_uri, callback);
                            callback.check();

                            core.setCustomTag(settings.fn_server_address, callback);
                            callback.check();

                            core.setCompanyName(settings.tax_id_cashier, callback);
                            callback.check();

                            core.setBusinessName(settings.vending_serial, callback);
                            callback.check();

                        } else if (num == 2) {

                            core.setInvoiceHeader(settings.transfer_oper_name, callback);
                            callback.check();

                            core.setFieldValue(settings.transfer_oper_tax_id, callback);
                            callback.check();

                            core.setSessionToken(settings.transfer_oper_tel_num, callback);
                            callback.check();

                            core.setFooterNote(settings.transfer_oper_address, callback);
                            callback.check();

                            core.setEmail(settings.pay_agent_tel_num, callback);
                            callback.check();

                            core.setPhoneNumber(settings.pay_agent_operation, callback);
                            callback.check();

                            core.setEmail(settings.commission_agent_tel_num, callback);
                            callback.check();

                            core.setCustomerTaxId(settings.contractor_tel_num, callback);
                            callback.check();

                        } else if (num == 3) {

                            core.sendCommandList(settings.header_lines, callback);
                            callback.check();

                            core.sendLines(settings.trailer_lines, callback);
                            callback.check();

                        } else {
                            throw new PosFailThrowable("Wrong argument num " + num + " for call setParamsSettings");
                        }
                        // Runs after any of the three groups, but only once every call in that
                        // group has passed its check.
                        core.resetFiscalMemory(callback);
                        callback.check();

                    }, core, mapper, true);
                })
                .compose(documentPrinter.getSchedulerTransformer())
                .doAfterTerminate(() -> stage.markDone(methodName))
                .subscribe(o -> Toaster.show((Context) null, R.string.done),
                        throwable -> {
                            AppLogger.logException(throwable);
                            ErrorHandler.createErrorDialog(throwable);
                        });
    }

    /**
     * Lets a caller run its own core calls under a stage name. The action runs on the Android main
     * thread and gets a fresh ExceptionCallback that is never checked here, so the action must
     * call check() itself. closeOnError is false, so the header step is skipped even when
     * doHeadCheck asks for the document-count call.
     */
    public void doRawWork(final String methodName,
                          final boolean doHeadCheck, ThrowingBiAction<FiscalCore, ExceptionCallback> mspobAction) {
        if (!stage.tryStart(methodName)) {
            return;
        }

        final ThrowableMapper mapper = Observable::error;
        tryInitializeAndConnect(mapper, doHeadCheck, false)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((FiscalCore core) -> {
                    return Single.fromCallable(() -> 	{

                        final ExceptionCallback callback = new ExceptionCallback();
                        mspobAction.call(core, callback);
                        return "";
                    });
                })
                .timeout(42, TimeUnit.SECONDS, printerScheduler)
                .doAfterTerminate(() -> stage.markDone(methodName))
                .subscribe(o -> Toaster.show((Context) null, R.string.done),
                        throwable -> {
                            AppLogger.logException(throwable);
                            ErrorHandler.createErrorDialog(throwable);
                        });
    }

    public MsPosSettings getSettings() {
        return settings;
    }

    /**
     * Persists the shared settings object under SETTINGS_SP_KEY, which the constructor reads on
     * the next start.
     */
    public void saveSettings() {
        AppSettings.setObjectSetting(SETTINGS_SP_KEY, settings);
    }

    /**
     * Collects the last error reported by the core service. err of -1 means no pending error, and
     * check() turns a pending one into an exception.
     */
    public static class ExceptionCallback extends FiscalExceptionCallback.ExceptionCallbackStub {
        int err = -1, exterr;
        String msg;
        String trace;

        /**
         * A later report overwrites an earlier unchecked one, so only the most recent error
         * survives until check() runs.
         */
        @Override
        public void HandleException(int err, String msg, int exterr, String trace) {
            this.msg = msg;
            this.err = err;
            this.exterr = exterr;
            this.trace = trace;
        }

        /**
         * Resets err to -1 before throwing so the same callback can be reused after a caught
         * failure, while msg and trace keep their last values. A message recognized as a sum
         * mismatch becomes the MSPOS_FISCAL_SUM_MISMATCH failure; any other becomes a plain
         * PosFailThrowable with the code and message.
         */
        public void check() {
            if (err != -1) {
                if (msg == null) msg = "";
                PosFailThrowable throwable = null;

                int errCode = err;
                String errText = DeviceUtils.getString(R.string.mspos_error) + " code=" + errCode + "\n" + msg;

                if (isSumMismatchMsg()) {
                    PosFail fail = PosFail.fromType(PosFailType.MSPOS_FISCAL_SUM_MISMATCH);
                    fail.message = errText;
                    throwable = new PosFailThrowable(fail);
                }

                err = -1;
                if (throwable == null) {
                    throwable = new PosFailThrowable(errText);
                }
                throw throwable;
            }
        }

        // Первая буква в тексте латинская "C"
        private boolean isSumMismatchMsg() {
            // The phrase splits on spaces into 9 words, with "по" appearing twice. A message
            // counts as a sum mismatch when at least 5 of those 9 words occur in it as substrings,
            // and a repeated word that is present counts each time.
            final String crackedText = "Cумма по чеку не совпадает с суммой по оплатам";
            String[] split = crackedText.split(" ");
            int matches = 0;
            for (String s : split) {
                if (msg != null && msg.contains(s)) {
                    matches += 1;
                }
            }
            return matches >= 5;
        }
    }

}
