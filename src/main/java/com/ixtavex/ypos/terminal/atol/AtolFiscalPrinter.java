/*
 * Drives a fiscal printer through the IFptr driver and exposes it to the app as a fiscal printer
 * and a kitchen receipt printer, and through CashDrawerAdapter as a cash drawer; the static block
 * registers one shared instance for all three. Each public job starts with
 * tryInitializeAndConnect, which lazily creates and configures the driver from stored settings and
 * checks its status, and then chains driver calls as Single steps built with composeRetry and
 * flatMapRetry. After each step the driver's result code is checked, and a nonzero code becomes a
 * DEVICE_ERROR PosFail that the caller's errorsMapper can retry. Jobs are subscribed on a
 * dedicated handler thread and deliver results on the main thread. Fiscal jobs switch the device
 * into a mode (sales or Z-report), run their steps and finish with ResetMode. Driver settings live
 * under "ECR_DEVICE_SETTINGS" and printer options under SP_ATOL_SETTINGS, and onActivityResult
 * updates both.
 */
package com.ixtavex.ypos.terminal.atol;

import android.app.Activity;
import android.content.Intent;
import android.util.SparseArray;

import androidx.fragment.app.FragmentManager;

import com.atol.drivers.fptr.Fptr;
import com.atol.drivers.fptr.IFptr;
import com.atol.drivers.fptr.settings.SettingsActivity;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Employee;
import com.ixtavex.ypos.terminal.hardware.CashDrawer;
import com.ixtavex.ypos.terminal.hardware.FiscalPrinter;
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.receipt.ReceiptFormatter;
import com.ixtavex.ypos.terminal.hardware.receipt.ReportFormatter;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptModel;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Scheduler;
import rx.Single;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func2;

/**
 * Принтер АТОЛ
 */
public class AtolFiscalPrinter implements FiscalPrinter, KitchenReceiptPrinter {

    /**
     * getLineLength returns this value whenever the driver reports a character count of zero or
     * less.
     */
    public static final int FALLBACK_LINE_LENGTH = 32;
    private static final String LOG_TAG = "AtolFiscalPrinter";
    /**
     * printFiscalZReport passes this to put_ReportType.
     */
    private static final int REPORT_TYPE_Z = 1;
    private static final int REPORT_TYPE_X = 2;
    private static final int PRINTER_MODE_SELECT = 0;
    private static final int PRINTER_MODE_X_REPORT_MODE = 2;
    /**
     * Mode set by printFiscalZReport, together with SYS_ADMIN_PASSWORD, before it requests the
     * report.
     */
    private static final int PRINTER_MODE_Z_REPORT_MODE = 3;
    /**
     * Mode set by setSalesMode, together with CASHIER_PASSWORD, before checks and cash operations.
     */
    private static final int PRINTER_MODE_SALES = 1;
    /**
     * Values for put_TypeClose, which picks the tender that a Payment call books.
     */
    private static final int PAYMENT_TYPE_CASH = 0;//нал
    private static final int PAYMENT_TYPE_CARD = 1;//б/н
    /**
     * Values for put_CheckType; printFiscalReceipt picks one from receiptData.isRefund.
     */
    private static final int CHECK_TYPE_SALES = 1;//чек продажи
    private static final int CHECK_TYPE_REFUND = 2; //чек возврата
    private static final String ADMIN_PASSWORD = "29";
    /**
     * Пароль кассира
     */
    public static final String CASHIER_PASSWORD = "1";
    /**
     * Пароль системного администратора
     */
    private static final String SYS_ADMIN_PASSWORD = "30";
    private static final String SP_ATOL_SETTINGS = "SP_ATOL_SETTINGS";
    /**
     * flatMapRetry handles this result code specially: it cancels the open check and runs the
     * failed step once more. The code is looked up in PosFail.userInfo under
     * POS_FAIL_KEY_RESULT_CODE.
     */
    public static final int ERR_PREVIOUS_CHECK_NOT_CLOSED = -3865;//to PosFail userinfo
    /**
     * getDeviceUnavailableThrowable writes the driver result code under this key, and flatMapRetry
     * reads it back.
     */
    public static final String POS_FAIL_KEY_RESULT_CODE = "rc";
    /**
     * Taken from RequestCodes.next() when the class loads. openConfiguration starts the driver
     * SettingsActivity with it, and onActivityResult matches it to store the returned settings.
     */
    public static final int REQUEST_CODE_SETTINGS = RequestCodes.next();
    /**
     * Placeholder success value carried by steps that produce no data.
     */
    public static final Object DUMMY = new Object();
    /**
     * Null until doInit creates it. doInit sets it back to null when initialization fails, so
     * every driver call made before a successful initDevice would hit null.
     */
    private IFptr printer;
    /**
     * Set to true only after doInit returns normally, so a failed attempt is repeated on the next
     * ensureInitializedAndConnected.
     */
    private boolean initialized;
    /**
     * Built lazily by getTaxNumberByRate; maps a tax rate percentage to the driver's tax number.
     */
    private SparseArray<Integer> taxes;
    private String name = "Атол";
    /**
     * A handler thread handles its messages one at a time, so driver calls scheduled here cannot
     * overlap even when several jobs are running.
     */
    private Scheduler printerScheduler = AndroidSchedulers.from(ThreadUtils.newHandlerThread("ATOL_PRINTER").getLooper());
    /**
     * Cached printer options; getAtolSettings fills it and setAtolSettings replaces it.
     */
    private AtolSettings atolSettings;
    /**
     * Used as an error hook and also called directly with null by flatMapRetry. It ignores its
     * argument and, when a driver exists, cancels whatever check is open.
     */
    private Action1<Throwable> cancelCheck = throwable -> {

        IFptr currentPrinter = printer;

        if (currentPrinter != null) {

            currentPrinter.CancelCheck();
        }

    };

    static {
        // The fiscal-printer and printer registrations share this one instance, and the adapter
        // delegates to it, so all three share one driver and one initialized flag.
        final AtolFiscalPrinter printer = new AtolFiscalPrinter();

        HardwareRegister.registerFiscalPrinter(printer);

        HardwareRegister.registerPrinter(printer);

        HardwareRegister.registerCashDrawer(new CashDrawerAdapter(printer));
    }

    public AtolFiscalPrinter() {
    }

    /**
     * Each job runs on the printer thread and reports its result on the main thread.
     */
    private <T> Single.Transformer<T, T> asTransformer() {
        // Each public job applies this last, so its whole upstream chain, including
        // tryInitializeAndConnect, is subscribed on the printer thread.
        return single -> single.subscribeOn(printerScheduler).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Single<Object> test(ThrowableMapper errorsMapper, HardwareRegister.DeviceType hardwareType) {
        // Connects, then builds a diagnostic page with the serial number, line length, options as
        // JSON and the raw driver settings, and prints it through printLines. printLines runs
        // tryInitializeAndConnect again, which finds the device already connected.
        return tryInitializeAndConnect(errorsMapper)
                .flatMap(o -> {
                    printState("Before test");

                    List<String> resultText = new ArrayList<>();

                    resultText.add("ТЕСТИРОВАНИЕ");

                    resultText.add("Заводской номер устройства: " + printer.get_SerialNumber());

                    int lineLength = getLineLength(PrintMode.NORMAL);

                    resultText.add("Длина строки: " + lineLength);

                    resultText.add("Настройки: " + JsonUtils.toJson(getAtolSettings()));

                    resultText.add("Настройки Драйвера: " + getDriverSettings());

                    String dashes = "";

                    // One '=' per character gives a separator as wide as the paper line, for
                    // example 32 characters when the fallback length applies.
                    for (int i = 0; i < lineLength; i++) {
                        dashes += "=";
                    }

                    resultText.add(dashes);

                    resultText.add("ТЕСТИРОВАНИЕ ОКОНЧЕНО");

                    return printLines(resultText, errorsMapper, PrintMode.NORMAL);
                })
                .doOnSuccess(o -> printState("After test"))
                .compose(asTransformer());
    }

    @Override
    public Single<Object> warmUp() {

        // Observable::error as the mapper turns any error into an error from the retry handler, so
        // warmUp fails at once and never retries.
        return tryInitializeAndConnect(Observable::error)
                .compose(asTransformer());
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        // The endpoint is ignored; the device is hidden in every environment that is not the
        // Russian one.
        return !ServerEndpoints.isRussianEnv();
    }

    /**
     * Runs initDevice only while not yet initialized, then checks the status. A nonzero status
     * goes to connect, which checks the status again and fails with a DEVICE_ERROR; that error
     * reaches the errorsMapper in tryInitializeAndConnect.
     */
    private Single<Object> ensureInitializedAndConnected() {
        // This value only starts the chain; later steps ignore it.
        Single<Object> sequence = Single.just(new Object());

        if (!initialized) {
            sequence = sequence.flatMap(o -> initDevice());
        }

        return sequence
                .flatMap(o -> isConnected())
                .flatMap(isConnected -> {
                    if (isConnected) {
                        return Single.just(DUMMY);
                    }
                    return connect();
                });
    }

    private Single<?> connect() {
        // Inside a flatMap this throw becomes the chain's error rather than escaping to the
        // caller.
        if (!initialized) {
            throw new PosFailThrowable(PosFail.fromString("InitDevice first."));
        }

        return doConnect();
    }

    private Single<?> doConnect() {
        return Single.<Object>create(emitter -> {
            // rc is passed as null here, so the message carries the operation name and the
            // driver's result description but no error code.
            if (printer.GetStatus() != 0) {
                throw getDeviceUnavailableThrowable(null, "doConnect");
            } else {
                emitter.onSuccess(DUMMY);
            }
        });
    }

    /**
     * Builds a DEVICE_ERROR PosFail whose userInfo holds the result code and operation name. For
     * example, rc -16 on "PrintString" gives "Операция: PrintString. Код ошибки: -16." followed by
     * the paper hint and the driver's description. For -6 the message also includes the driver's
     * bad-parameter description.
     */
    private RuntimeException getDeviceUnavailableThrowable(Integer rc, String operationName) {
        PosFail fail = PosFail.fromType(PosFailType.DEVICE_ERROR);

        fail.userInfo = new HashMap<>();

        // rc may be null, which is stored as is; flatMapRetry compares it with Integer.equals, so
        // null never matches.
        fail.userInfo.put(POS_FAIL_KEY_RESULT_CODE, rc);

        fail.userInfo.put("operationName", operationName);

        fail.message = "Операция: " + operationName;

        if (rc != null) {
            fail.message += ". Код ошибки: " + rc + ".";
            if (rc == -6) {
                fail.message += " " + printer.get_BadParamDescription();
            } else if (rc == -3828) {
                fail.message += " Устройство не может выполнить операцию закрытия смены, так как на нем смена уже закрыта";
            } else if (rc == -16) {
                fail.message += " Возможно у вас кончилась бумага. Проверьте наличие бумаги и закрыта ли крышка принтера.";
            }
        }

        // Appended in every case, with or without a code, from the driver's last result.
        fail.message += " Описание: " + printer.get_ResultDescription();

        return new PosFailThrowable(fail);
    }

    /**
     * A status of zero counts as connected; any other value counts as not connected.
     */
    protected Single<Boolean> isConnected() {

        return Single.<Boolean>create(emitter -> {
            emitter.onSuccess(printer.GetStatus() == 0);
        });
    }

    /**
     * Needs stored driver settings; without them it throws HARDWARE_IS_NOT_CONFIGURED before
     * creating a driver. It then creates the driver, applies the settings, enables the device and
     * reads the status. Any throwable destroys the driver and clears the field before it is
     * rethrown, so the next attempt starts from a fresh instance.
     */
    private void doInit() {

        if (AppSettings.getStringSetting("ECR_DEVICE_SETTINGS", null) == null) {

            PosFail fail = PosFail.fromHardwareIsNotConfigured(HardwareRegister.DeviceType.FISCAL_PRINTER);

            throw new PosFailThrowable(fail);
        }

        String settings = getDriverSettings();

        try {

            printer = new Fptr();

            printer.create(Application.getInstance());

            AppLogger.logDebug(LOG_TAG, "doInit: loading settings");

            // A negative return only leads to an error when the driver's result code is nonzero,
            // because checkResultCode throws only in that case.
            if (printer.put_DeviceSettings(settings) < 0) {

                checkResultCode("put_DeviceSettings");
            }

            AppLogger.logDebug(LOG_TAG, "doInit: put Device enabled");

            if (printer.put_DeviceEnabled(true) < 0) {

                checkResultCode("put_DeviceEnabled");
            }

            AppLogger.logDebug(LOG_TAG, "doInit: OK");

            AppLogger.logDebug(LOG_TAG, "doInit: check connection");

            if (printer.GetStatus() < 0) {

                checkResultCode("GetStatus");
            }

            AppLogger.logDebug(LOG_TAG, "doInit: OK");

        } catch (Throwable throwable) {

            if (printer != null) {

                printer.destroy();

                printer = null;
            }

            throw throwable;
        }
    }

    private String getDriverSettings() {

        return AppSettings.getStringSetting("ECR_DEVICE_SETTINGS", null);
    }

    /**
     * Creates a temporary driver just to read its default settings text. It replaces the first
     * "udRate\">9600" in that text with "udRate\">115200", then destroys the driver.
     * openConfiguration uses the result when nothing is stored yet.
     */
    private String getDefaultSettings() {

        IFptr printer = new Fptr();

        printer.create(Application.getInstance());

        String defaultSettings = printer.get_DeviceSettings();
        defaultSettings = defaultSettings.replaceFirst("udRate\">9600", "udRate\">115200");

        printer.destroy();

        return defaultSettings;
    }

    /**
     * инициализировать принтер
     */
    public Single<?> initDevice() {

        // Once initialized, it does no permission request and no driver work.
        if (initialized) {
            return Single.just(DUMMY);
        }

        // observeOn moves the permission result to the printer thread, so doInit creates the
        // driver there. take(1).toSingle uses only the first answer.
        return Application.getInstance().getPermissionHelper().requestPermissions("android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN")
                .observeOn(printerScheduler)
                .take(1)
                .toSingle()
                .doOnSuccess(permissionsGranted -> {

                    // A refusal fails with a localized PosFail and skips doInit, so initialized
                    // stays false.
                    if (!permissionsGranted) {
                        throw new PosFailThrowable(PosFail.fromString(Application.getInstance().getString(R.string.bluetooth_permissions_not_granted)));
                    }

                    doInit();

                    // Set after doInit so that an exception from doInit leaves the flag false.
                    initialized = true;
                });
    }

    @Override
    public Single<FiscalReceiptData> printFiscalReceipt(final FiscalReceiptModel receiptData, final ThrowableMapper errorsMapper) {
        // Order: connect, sales mode, open check, optional cashier name, optional phone, item
        // registrations, an extra position, payment, close, then ResetMode. An error on the way
        // runs cancelCheck. On success, resetMode runs and the FiscalReceiptData from the payment
        // step is passed through.
        return tryInitializeAndConnect(errorsMapper)
                .flatMap(o -> setSalesMode(errorsMapper))
                .compose((Single.Transformer<Object, Object>) checkBeginSequence -> {

                    // Every step is appended to checkBeginSequence with composeRetry, so each one
                    // waits for the one before it, and the check is opened before any property is
                    // written.
                    Single<Object> result = composeRetry(() -> {

                        printState("Before print fiscal receipt");

                        printer.put_CheckType(receiptData.isRefund ? CHECK_TYPE_REFUND : CHECK_TYPE_SALES);

                        printer.OpenCheck();

                        printer.get_ResultCode();

                    }, checkBeginSequence, errorsMapper, "OpenCheck for " + (receiptData.isRefund ? "refund" : "sales"));

                    // compose applies this transformer when printFiscalReceipt is called, so the
                    // current employee is read at that moment and not when the step runs.
                    Employee employee = PosAccount.getInstance().getSession().getKitchenModule().currentEmployee();

                    if (employee != null) {
                        result = composeRetry(() -> {

                            printState("Set cashier name");

                            printer.put_FiscalPropertyNumber(1021);

                            printer.put_FiscalPropertyValue(employee.getFullNameSafe());

                            printer.put_FiscalPropertyPrint(true);

                            printer.put_FiscalPropertyType(5);

                            printer.WriteFiscalProperty();

                        }, result, errorsMapper, "Set cashier name");
                    }

                    // The phone property is written only for non-empty text.
                    if (!Utilities.isEmptyText(receiptData.customerPhone)) {

                        result = composeRetry(() -> {

                            printState("Set phone number");

                            String customerPhone = receiptData.customerPhone;

                            // Normalizes to a "+7" prefix. For example, "71234567890" becomes
                            // "+71234567890" and "81234567890" becomes "+71234567890".
                            // "1234567890" is logged and becomes "+71234567890". Text that already
                            // starts with "+7" stays as it is.
                            if (customerPhone.startsWith("7")) {
                                customerPhone = "+" + customerPhone;
                            } else if (customerPhone.startsWith("8")) {
                                customerPhone = "+7" + customerPhone.substring(1);
                            } else if (!customerPhone.startsWith("+7")) {
                                AppLogger.logException(new PosFailThrowable("Atol Strange phone number " + customerPhone));
                                customerPhone = "+7" + customerPhone;
                            }

                            printer.put_FiscalPropertyNumber(1008);

                            printer.put_FiscalPropertyPrint(true);

                            printer.put_FiscalPropertyType(5);

                            printer.put_FiscalPropertyValue(customerPhone);

                            printer.WriteFiscalProperty();
                        }, result, errorsMapper, "Set phone number");
                    }

                    return result;
                })
                .compose(addOrderItemsToReceipt(receiptData.orderedItems,
                        receiptData.tipsAmount.add(receiptData.surchargeAmount).add(receiptData.serviceFeeAmount),
                        errorsMapper))
                .flatMap(o -> {

                    // Both amounts positive books cash and then card under one close. Only card
                    // positive books card. Otherwise cash is booked, even when it is zero. For
                    // example, cash 0 and card 500 pay by card alone.
                    if (((receiptData.cashAmount.compareTo(BigDecimal.ZERO) > 0 && receiptData.cardAmount.compareTo(BigDecimal.ZERO) > 0))) {
                        return multiplePayment(receiptData.cashAmount, receiptData.cardAmount, errorsMapper);
                    } else if (receiptData.cardAmount.compareTo(BigDecimal.ZERO) > 0) {
                        return singlePayment(receiptData.cardAmount, PAYMENT_TYPE_CARD, errorsMapper);
                    }

                    return singlePayment(receiptData.cashAmount, PAYMENT_TYPE_CASH, errorsMapper);
                })
                .doOnError(cancelCheck)
                .flatMap(data -> resetMode(errorsMapper)
                        .map(o -> data))
                .compose(asTransformer());
    }

    /**
     * Books one tender, closes the check and then reads the check number from the driver, so the
     * number is taken after CloseCheck.
     */
    private Single<FiscalReceiptData> singlePayment(BigDecimal payment, int paymentType, ThrowableMapper errorsMapper) {
        return flatMapRetry(() -> {

            printer.put_Summ(payment.doubleValue());

            printer.put_TypeClose(paymentType);

            printer.Payment();

        }, errorsMapper, "Payment")
                .flatMap(o -> closeCheck(errorsMapper))
                .doOnError(cancelCheck)
                .map(o -> new FiscalReceiptData(printer.get_CheckNumber()));
    }

    /**
     * Two Payment calls run one after the other before a single CloseCheck; the check number is
     * read after closing.
     */
    private Single<FiscalReceiptData> multiplePayment(BigDecimal cash, BigDecimal card, ThrowableMapper errorsMapper) {
        return payment(cash, PAYMENT_TYPE_CASH, errorsMapper)
                .flatMap(o -> payment(card, PAYMENT_TYPE_CARD, errorsMapper))
                .flatMap(o -> closeCheck(errorsMapper))
                .map(o -> new FiscalReceiptData(printer.get_CheckNumber()));
    }

    private Single<Object> closeCheck(ThrowableMapper errorsMapper) {
        // The close step goes through the same result-code check and previous-check handling as
        // the other steps.
        return flatMapRetry(() -> printer.CloseCheck(),
                errorsMapper, "CloseCheck")
                .doOnError(cancelCheck);
    }

    /**
     * Books one tender without closing; multiplePayment calls it once for each tender.
     */
    private Single<Object> payment(BigDecimal summ, int typeClose, ThrowableMapper errorsMapper) {
        return flatMapRetry(() -> {

            printer.put_Summ(summ.doubleValue());

            printer.put_TypeClose(typeClose);

            printer.Payment();

        }, errorsMapper, "Payment")
                .doOnError(cancelCheck);
    }

    /**
     * Appends one Registration step per item in list order, then the extra position if
     * additionalAmount is positive. An empty item list leaves only the optional extra position.
     * Each step registers cancelCheck as its error hook.
     */
    private Single.Transformer<Object, Object> addOrderItemsToReceipt(List<FiscalReceiptModel.FiscalOrderedItem> orderedItems, BigDecimal additionalAmount, ThrowableMapper errorsMapper) {

        return new Single.Transformer<Object, Object>() {

            @Override
            public Single<Object> call(Single<Object> observable) {
                Single<Object> ret = observable;
                for (int i = 0; i < orderedItems.size(); i++) {
                    final FiscalReceiptModel.FiscalOrderedItem ordererItem = orderedItems.get(i);
                    ret = composeRetry(() -> {

                        // Example: priceTotalFinal 100.00 and qty 3 give a unit price of 33.33
                        // (scale 2, HALF_DOWN). The position sum stays 100.00. A
                        // quantity of zero makes divide throw ArithmeticException.
                        double priceItemFinal = ordererItem.priceTotalFinal.divide(new BigDecimal(ordererItem.qty), 2, BigDecimal.ROUND_HALF_DOWN).doubleValue();
                        double priceTotalFinal = ordererItem.priceTotalFinal.doubleValue();
                        // The discount is the original total minus the final total.
                        // Example: 40.00 × 3 − 100.00 = 20.00.
                        double priceTotalOriginal = ordererItem.priceOneOriginal.doubleValue() * ordererItem.qty - priceTotalFinal;

                        // When the final total exceeds the original total, the discount would be
                        // negative, so it is clamped to zero.
                        if (priceTotalOriginal < 0) {
                            priceTotalOriginal = 0;
                        }

                        // intValue drops any fractional part, so only whole rates can match the
                        // lookup.
                        int taxRate = ordererItem.taxRate.intValue();

                        printer.put_PositionSum(priceTotalFinal);//Цена всей позиции

                        printer.put_Name(ordererItem.title);

                        printer.put_Price(priceItemFinal);//Цена единицы товара или услуги.

                        printer.put_Quantity(ordererItem.qty);

                        printer.put_TextWrap(1); // Режим автоматического переноса свойства Name

                        printer.put_Summ(priceTotalOriginal);//сумма скидки

                        // An unknown rate throws here before Registration runs. The error skips
                        // the result-code check and goes straight to handleErrors.
                        printer.put_TaxNumber(getTaxNumberByRate(taxRate));//ставка

                        printer.Registration();// Добавить позицию в чек

                    }, ret, errorsMapper, "OrderItem Registration: " + ordererItem.title).doOnError(cancelCheck);
                }

                if (additionalAmount.compareTo(BigDecimal.ZERO) > 0) {
                    ret = composeRetry(() -> {

                        printer.put_Name("Доп.Услуги");

                        printer.put_Price(additionalAmount.doubleValue());

                        printer.put_PositionSum(additionalAmount.doubleValue());

                        printer.put_Quantity(1);

                        // The extra position uses department 0, no discount and the tax number for
                        // rate 0.
                        printer.put_Department(0);

                        printer.put_Summ(0);

                        printer.put_TaxNumber(getTaxNumberByRate(0));

                        printer.Registration();

                    }, ret, errorsMapper, "Additional Amount Registration").doOnError(cancelCheck);
                }

                return ret;
            }
        };
    }

    /**
     * Only rates 0, 10 and 18 are mapped, to 4, 2 and 3 respectively. Any other rate, for example
     * 20, returns -1 from the lookup and throws TAX_NOT_FOUND_IN_DEVICE_MEMORY.
     */
    private int getTaxNumberByRate(int rate) {

        if (taxes == null) {

            taxes = new SparseArray<>();

            taxes.put(0, 4);

            taxes.put(10, 2);

            taxes.put(18, 3);
        }

        int res = taxes.get(rate, -1);

        if (res == -1) {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.TAX_NOT_FOUND_IN_DEVICE_MEMORY));
        }

        return res;
    }

    @Override
    public Single<Object> printReceipt(final ReceiptToPrint receiptData, final ThrowableMapper errorsMapper) {
        // The receipt is formatted for the driver's current line length after connecting;
        // getLineLength ignores the null mode argument.
        return tryInitializeAndConnect(errorsMapper)
                .map(o -> ReceiptFormatter.formatReceipt(receiptData, getLineLength(null)))
                .flatMap(list -> printLines(list, errorsMapper, PrintMode.NORMAL))
                .compose(asTransformer());
    }

    @Override
    public Single<Object> printKitchenReceipt(final OrderToPrint kkmOrder, final ThrowableMapper errorsMapper) {
        return tryInitializeAndConnect(errorsMapper)
                .map(o -> ReceiptFormatter.formatOrder(kkmOrder, getLineLength(null), null))
                .flatMap(list -> printLines(list, errorsMapper, PrintMode.NORMAL))
                .compose(asTransformer());
    }

    @Override
    public Single<Object> printDeliveryReceipt(final DeliveryReceiptToPrint deliveryReceipt, final ThrowableMapper errorsMapper) {
        return tryInitializeAndConnect(errorsMapper)
                .map(o -> ReceiptFormatter.formatDeliveryReceipt(deliveryReceipt, getLineLength(null)))
                .flatMap(list -> printLines(list, errorsMapper, PrintMode.NORMAL))
                .compose(asTransformer());
    }

    @Override
    public int getLineLength(PrintMode printLineLength) {
        int lineLength = printer.get_CharLineLength();

        if (lineLength <= 0) {
            AppLogger.logException(new PosFailThrowable("AtolFiscalPrinter getLineLength used FALLBACK_LINE_LENGTH!"));
            return FALLBACK_LINE_LENGTH;
        }
        return lineLength;
    }

    @Override
    public Single<Object> printLines(List<String> lines, ThrowableMapper errorsMapper, PrintMode printLineLength) {

        // An empty or missing list returns at once on the calling thread, without connecting and
        // without the thread switch.
        if (Utilities.isEmptyCollection(lines)) {
            return Single.just(DUMMY);
        }

        return tryInitializeAndConnect(errorsMapper)
                .compose((Single.Transformer<Object, Object>) printerState -> {
                    // Appends one PrintString step to the sequence it is given, so lines print
                    // strictly in order.
                    Func2<Single<Object>, String, Single<Object>> parsedLineToPrint = (sequence, line) -> composeRetry(
                            () -> {
                                printer.put_Caption(line);

                                printer.PrintString();

                            }, sequence, errorsMapper, "PrintString");

                    Single<Object> lineFeed = printerState;

                    for (String line : lines) {
                        lineFeed = parsedLineToPrint.call(lineFeed, line);
                    }

                    // Six single-space lines feed paper after the content and before any cut.
                    for (int i = 0; i < 6; i++) {
                        lineFeed = parsedLineToPrint.call(lineFeed, " ");
                    }

                    // Options are read when the transformer is applied; any cut mode other than
                    // PARTIAL or FULL adds no cut step.
                    AtolSettings settings = getAtolSettings();

                    if (settings.cutMode == AtolSettings.CutMode.PARTIAL) {
                        lineFeed = composeRetry(() -> printer.PartialCut(), lineFeed, errorsMapper, "PartialCut");
                    } else if (settings.cutMode == AtolSettings.CutMode.FULL) {
                        lineFeed = composeRetry(() -> printer.FullCut(), lineFeed, errorsMapper, "FullCut");
                    }

                    return lineFeed;
                })
                .compose(asTransformer());
    }

    @Override
    public Single<Object> printZReport(final ReportToPrint report, final ThrowableMapper errorsMapper) {
        return printReport(report, errorsMapper, false);
    }

    /**
     * Appends a step that runs after flatMapSequence succeeds and checks the driver result code
     * afterwards.
     */
    private Single<Object> composeRetry(final Action0 task, Single<Object> flatMapSequence, ThrowableMapper errorsMapper, String operationName) {
        return composeRetry(task, flatMapSequence, errorsMapper, true, operationName);
    }

    private Single<Object> composeRetry(final Action0 task, Single<Object> flatMapSequence, final ThrowableMapper errorsMapper, final boolean checkResultCode, String operationName) {
        return flatMapSequence.flatMap(o -> flatMapRetry(task, errorsMapper, operationName, checkResultCode));
    }

    private Single<Object> flatMapRetry(final Action0 task, final ThrowableMapper errorsMapper, String operationName) {
        return flatMapRetry(task, errorsMapper, operationName, true);
    }

    /**
     * Runs the task, checks the result code and handles the previous-check code by cancelling and
     * trying once more. The success is delayed onto the printer thread, and handleErrors lets
     * errorsMapper decide whether to resubscribe. Resubscribing recreates the inner Single, so the
     * whole task runs again. With checkResultCode false, only exceptions thrown by the task itself
     * cause failures.
     */
    private Single<Object> flatMapRetry(final Action0 task, final ThrowableMapper errorsMapper, final String operationName, final boolean checkResultCode) {

        return Single.<Object>create(emitter -> {

            Single.<Object>create(taskEmitter -> {

                        task.call();

                        if (checkResultCode) {
                            try {

                                checkResultCode(operationName);

                            } catch (Exception error) {

                                AppLogger.logException(error);

                                PosFail fail = PosFail.fromThrowable(error);

                                // the previous check is still open: cancel it and repeat the operation once
                                if (fail.isType(PosFailType.DEVICE_ERROR) && fail.userInfo != null && Integer.valueOf(ERR_PREVIOUS_CHECK_NOT_CLOSED).equals(fail.userInfo.get(POS_FAIL_KEY_RESULT_CODE))) {
                                    // cancelCheck ignores its argument, so null is fine. If the
                                    // repeated task fails its check, the error goes to
                                    // handleErrors without a second cancel.
                                    cancelCheck.call(null);
                                    task.call();

                                    checkResultCode(operationName + ". Попытка отменить чек.");

                                } else {
                                    throw error;
                                }
                            }

                        }

                        taskEmitter.onSuccess(DUMMY);
                    })
                    .delay(1, TimeUnit.MILLISECONDS, printerScheduler)
                    .compose(handleErrors(errorsMapper))
                    .subscribe(emitter::onSuccess, error -> {
                        emitter.onError(error);
                    });
        });
    }

    /**
     * Passes each error to errorsMapper. The first item the mapper emits triggers a resubscribe,
     * and an error from the mapper ends the job with that error.
     */
    private Single.Transformer<Object, Object> handleErrors(final ThrowableMapper errorsMapper) {
        return new Single.Transformer<Object, Object>() {
            @Override
            public Single<Object> call(Single<Object> observable) {
                return observable
                        .retryWhen(errors -> errors
                                .flatMap(throwable -> {
                                    AppLogger.logDebug(LOG_TAG, " handleErrors " + throwable);
                                    return errorsMapper.call(throwable).take(1).observeOn(printerScheduler);
                                }));
            }
        };
    }

    /**
     * One attempt covers initialization, the status check and connect. If it takes more than 42
     * seconds, it fails with UNABLE_CONNECT_TO_DEVICE. Each retry allowed by the mapper runs
     * ensureInitializedAndConnected again, including initDevice while the device is still not
     * initialized.
     */
    private Single<Object> tryInitializeAndConnect(final ThrowableMapper errorsMapper) {
        Single<Object> printerState =
                ensureInitializedAndConnected()//if we can't connect in some time - retry as initial error (see below)
                        .timeout(42, TimeUnit.SECONDS, Single.error(new PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
                        .retryWhen(errors -> errors
                                .flatMap(throwable -> errorsMapper.call(throwable)
                                        .take(1)
                                        .observeOn(printerScheduler)));
        return printerState;
    }

    @Override
    public Single<Object> printXReport(final ReportToPrint report, final ThrowableMapper errorsMapper) {
        return printReport(report, errorsMapper, true);
    }

    /**
     * xReport true prints formatReport and false prints formatReportCopy, so printZReport prints
     * the copy format. A null report fails after connecting, with a missing-argument error.
     */
    private Single<Object> printReport(final ReportToPrint report, final ThrowableMapper errorsMapper, boolean xReport) {
        return tryInitializeAndConnect(errorsMapper)
                .flatMap(o -> Single.<List<String>>create(emitter -> {

                    if (report == null) {
                        throw new PosFailThrowable(PosFail.fromMissingArgument("report"));
                    }

                    emitter.onSuccess(xReport ? ReportFormatter.formatReport(report, getLineLength(null)) : ReportFormatter.formatReportCopy(report, getLineLength(null)));
                }))
                .flatMap(list -> {
                    // An empty formatted report returns DUMMY without printing anything.
                    if (Utilities.isEmptyCollection(list)) {
                        return Single.just(DUMMY);
                    }
                    return printLines(list, errorsMapper, PrintMode.NORMAL);
                })
                .compose(asTransformer());
    }

    @Override
    public Single<Object> printFiscalZReport(ThrowableMapper errorsMapper) {
        // Order: Z-report mode with the system administrator password, optional cashier name, the
        // Z report, then ResetMode. A further resetMode runs after the transformer's chain, and
        // its result is discarded in favour of the earlier value.
        return tryInitializeAndConnect(errorsMapper)
                .compose((Single.Transformer<Object, Object>) printerState -> {

                    Single<Object> result = composeRetry(() -> {// SetMode Z-Report
                        printer.put_UserPassword(SYS_ADMIN_PASSWORD);

                        printer.put_Mode(PRINTER_MODE_Z_REPORT_MODE);

                        printer.SetMode();
                    }, printerState, errorsMapper, "SetMode");

                    // Like printFiscalReceipt, the employee is read when the transformer is
                    // applied, that is, when this method is called.
                    Employee employee = PosAccount.getInstance().getSession().getKitchenModule().currentEmployee();

                    if (employee != null) {
                        result = composeRetry(() -> {

                            printState("Set cashier name");

                            printer.put_FiscalPropertyNumber(1021);

                            printer.put_FiscalPropertyValue(employee.getFullNameSafe());

                            printer.put_FiscalPropertyPrint(true);

                            printer.put_FiscalPropertyType(5);

                            printer.WriteFiscalProperty();

                        }, result, errorsMapper, "Set cashier name");
                    }

                    result = composeRetry(() -> {
                        printer.put_ReportType(REPORT_TYPE_Z);

                        printer.Report();
                    }, result, errorsMapper, "Report");

                    //ResetMode
                    result = composeRetry(() -> printer.ResetMode(), result, errorsMapper, "ResetMode");

                    return result;
                })
                .flatMap(o -> resetMode(errorsMapper)
                        .map(ignored -> o))
                .compose(asTransformer());
    }

    @Override
    public Single<Object> printFiscalCashIn(BigDecimal amount, ThrowableMapper errorsMapper) {
        return internalCashInOut(amount, errorsMapper, true);
    }

    /**
     * Enters sales mode, sets the sum, books a cash income or outcome depending on in, then leaves
     * the mode with resetMode.
     */
    private Single<Object> internalCashInOut(final BigDecimal amount, final ThrowableMapper errorsMapper, final boolean in) {
        return tryInitializeAndConnect(errorsMapper)
                .flatMap(o -> setSalesMode(errorsMapper))
                .flatMap(o -> flatMapRetry(() -> {

                    printer.put_Summ(amount.doubleValue());

                    if (in) {
                        printer.CashIncome();
                    } else {
                        printer.CashOutcome();
                    }

                }, errorsMapper, in ? "CashIncome" : "CashOutcome"))
                .flatMap(o -> resetMode(errorsMapper))
                .compose(asTransformer());
    }

    @Override
    public Single<Object> printFiscalCashOut(BigDecimal amount, ThrowableMapper errorsMapper) {
        return internalCashInOut(amount, errorsMapper, false);
    }

    private Single<Object> setSalesMode(ThrowableMapper errorsMapper) {
        // The DUMMY seed gives composeRetry a sequence to append to, so the mode change becomes an
        // ordinary checked step.
        return Single.just(DUMMY)
                .compose((Single.Transformer<Object, Object>) ps -> composeRetry(() -> {
                    printState("Before setSalesMode");

                    printer.put_UserPassword(CASHIER_PASSWORD);

                    printer.put_Mode(PRINTER_MODE_SALES);

                    printer.SetMode();
                }, ps, errorsMapper, "SetMode PRINTER_MODE_SALES"));
    }

    private Single<Object> resetMode(ThrowableMapper errorsMapper) {
        // Wraps ResetMode as a checked step with the same retry handling; it is used after fiscal
        // jobs finish.
        return Single.just(DUMMY)
                .compose((Single.Transformer<Object, Object>) observable -> composeRetry(() -> printer.ResetMode(), observable, errorsMapper, "ResetMode"));
    }

    @Override
    public String getId() {
        return "ATOL_PRINTER";
    }

    @Override
    public String getDisplayname() {
        return name;
    }

    @Override
    public String getPreferredKitchenLangCode() {
        return null;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public HardwareDevice onUserSelect() {
        return this;
    }

    @Override
    public HardwareDevice tryLoad(String hardwareId, HardwareRegister.DeviceType hardwareType) {
        // Returns null: the device is a registered singleton and does not need to be loaded from
        // an id.
        return null;//no loading needed
    }

    /**
     * Shows four options: printer options, driver settings, installing the driver test app and
     * opening it.
     */
    @Override
    public void openConfiguration(final BaseActivity activity) {
        List<DialogOptions> l = new ArrayList<>();

        l.add(new DialogOptions(activity.getString(R.string.configure), null, 0, (dialog) -> {
            FragmentManager fm = activity.getSupportFragmentManager();

            // The fragment receives the current options, or fresh defaults when none are stored.
            BaseFragment fragment = AtolSettingsFragment.newInstance(getAtolSettings());

            fragment.show(fm, fragment.getLogTag());
        }));

        l.add(new DialogOptions(activity.getString(R.string.configure_driver), null, 0, (dialog) -> {
            Intent intent = new Intent(activity, SettingsActivity.class);

            String currentDeviceSettings = getDriverSettings();

            // With nothing stored, the driver's defaults with the replaced rate value seed the
            // settings screen.
            if (currentDeviceSettings == null) {
                currentDeviceSettings = getDefaultSettings();
            }

            // onActivityResult reads the edited settings back under this same extra key.
            intent.putExtra("ECR_DEVICE_SETTINGS", currentDeviceSettings);

            activity.startActivityForResult(intent, REQUEST_CODE_SETTINGS);
        }));

        l.add(new DialogOptions(activity.getString(R.string.install_test_driver_kkt), null, 0, (dialog) -> onInstallDriverKktClick(activity)));

        l.add(new DialogOptions(activity.getString(R.string.open_test_driver_kkt), null, 0, (dialog) -> {
            // Opens the driver test app when the package manager can launch it; otherwise it falls
            // back to the install flow.
            Intent launchAtolTestingDriverIntent = activity.getPackageManager().getLaunchIntentForPackage(KktDriverInfo.getPackageName());

            if (launchAtolTestingDriverIntent != null) {
                activity.startActivity(launchAtolTestingDriverIntent);
            } else {
                onInstallDriverKktClick(activity);
            }
        }));

        AlertDialogHelper.showListDialog(l, activity, null, true, null, false, false);
    }

    /**
     * Loads the options from AppSettings on first use. When nothing is stored, it returns a fresh
     * default instance without keeping it, so the next call reads AppSettings again.
     */
    private AtolSettings getAtolSettings() {

        if (atolSettings == null) {

            atolSettings = AppSettings.getObjectSetting(SP_ATOL_SETTINGS, AtolSettings.class);

            if (atolSettings == null) {

                return AtolSettings.newInstance();
            }
        }

        return atolSettings;
    }

    private void onInstallDriverKktClick(BaseActivity activity) {
        AppInstaller.install(activity,
                KktDriverInfo.getDownloadTitle(),
                KktDriverInfo.getDownloadUrl());
    }

    private void installDriverKkt(BaseActivity activity) {
    }

    private void printState(String stage) {
    }

    public String getDebugInfo() {
        return null;
    }

    /**
     * Reads the driver's last result code; only a nonzero code throws, through
     * getDeviceUnavailableThrowable.
     */
    private void checkResultCode(String operationName) {
        int rc = printer.get_ResultCode();

        if (rc != 0) {
            throw getDeviceUnavailableThrowable(rc, operationName);
        }
    }

    @Override
    public boolean helperWillWorkOnNewThread() {
        return false;
    }

    /**
     * Connects, then runs OpenDrawer as one checked step with retry.
     */
    public Single<Object> openCashDrawer(ThrowableMapper errorsMapper) {
        return tryInitializeAndConnect(errorsMapper)
                .flatMap(o -> flatMapRetry(() -> printer.OpenDrawer(), errorsMapper, "Open Drawer"))
                .compose(asTransformer());
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        // Driver settings are stored whenever extras are present, whatever the resultCode, and the
        // request counts as handled.
        if (requestCode == REQUEST_CODE_SETTINGS) {
            if (data != null && data.getExtras() != null) {
                setDriverSettings(data.getExtras().getString("ECR_DEVICE_SETTINGS"));
            }
            return true;
        } else if (requestCode == RequestCodes.ATOL_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null) {
                    setAtolSettings(data.getExtras().getString("EXTRA_ATOL_SETTINGS"));
                }
            }
        }
        return false;
    }

    /**
     * Stores the raw JSON first and then parses it into the cache, so both stay the same for later
     * calls.
     */
    private void setAtolSettings(String atolSettings) {
        AppSettings.setStringSetting(SP_ATOL_SETTINGS, atolSettings);

        AtolSettings settings = JsonUtils.fromJson(atolSettings, AtolSettings.class);

        this.atolSettings = settings;
    }

    private void setDriverSettings(String settingsJSON) {
        AppSettings.setStringSetting("ECR_DEVICE_SETTINGS", settingsJSON);
    }

    /**
     * Presents the shared printer as a cash drawer with its own id. Configuration, warm-up and
     * activity results go to the printer, and test opens the drawer.
     */
    private static class CashDrawerAdapter implements CashDrawer {

        private final AtolFiscalPrinter delegate;

        public CashDrawerAdapter(AtolFiscalPrinter delegate) {
            this.delegate = delegate;
        }

        @Override
        public Single<Object> openCashDrawer(final ThrowableMapper errorsMapper) {
            return delegate.openCashDrawer(wrapCallback(errorsMapper));
        }

        private ThrowableMapper wrapCallback(final ThrowableMapper errorsMapper) {
            // Every error passes through handleFailure before the caller's mapper sees it.
            return error -> handleFailure(errorsMapper, error);
        }

        private static Observable handleFailure(ThrowableMapper errorsMapper, Throwable error) {

            PosFail fail = PosFail.fromThrowable(error);

            // A not-configured failure gets hardware_type set to CASH_DRAWER, so the caller's
            // mapper reports the drawer rather than the fiscal printer.
            if (fail.type == PosFailType.HARDWARE_IS_NOT_CONFIGURED) {

                fail.userInfo.put("hardware_type", HardwareRegister.DeviceType.CASH_DRAWER);
            }

            return errorsMapper.call(fail.toThrowable());
        }

        @Override
        public String getId() {
            return "ATOL_CASH_DRAWER";
        }

        @Override
        public String getDisplayname() {
            return delegate.getDisplayname();
        }

        @Override
        public boolean isConfigurable() {
            return true;
        }

        @Override
        public void openConfiguration(BaseActivity activity) {
            delegate.openConfiguration(activity);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
            return delegate.onActivityResult(requestCode, resultCode, activity, data);
        }

        @Override
        public HardwareDevice onUserSelect() {
            return this;
        }

        @Override
        public HardwareDevice tryLoad(String hardwareId, HardwareRegister.DeviceType hardwareType) {
            return null;
            //no loading needed
        }

        @Override
        public Single<Object> test(ThrowableMapper errorsMapper, HardwareRegister.DeviceType hardwareType) {
            // Testing the drawer means actually opening it through the shared printer.
            return openCashDrawer(errorsMapper);
        }

        @Override
        public Single<Object> warmUp() {
            return delegate.warmUp();
        }

        @Override
        public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
            return delegate.isHidden(endpoint);
        }
    }
}
