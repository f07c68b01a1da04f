/*
 * Drives a card terminal through the POSLink library for credit sales, refunds and end-of-shift
 * batch close, and returns each as an RxJava Single. The public payment and refund calls wrap an
 * internal Single in a pacing delay and then a retry policy. The internal Single claims the busy
 * flag, builds a PaymentRequest, runs the blocking ProcessTrans call on the io scheduler, checks
 * the response and maps it into PinPadLocalData, which is delivered on the main thread. One
 * PosLink is built lazily from the current settings and cached until the settings change. A
 * registered instance with no settings acts as a factory, and onUserSelect and tryLoad produce the
 * configured instances.
 */
package com.taldetra.terminal.hardware.pax;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.pax.poslink.BatchRequest;
import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkAndroid;
import com.pax.poslink.PaymentRequest;
import com.pax.poslink.PaymentResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.poslink.POSLinkCreator;
import com.pax.poslink.usb.UsbUtil;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.ui.RxExtensionsKtKt;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.SingleSubscriber;
import rx.schedulers.Schedulers;

public class PAXPinPad implements PinPadPaymentService {
    private static final String LOG_TAG = "PAXPinPad";

    /**
     * Guards against overlapping transactions on this instance. runPreChecks sets it, and every
     * exit path of a payment or refund must clear it through resetCurrentState, or all later calls
     * fail with "operation in progress".
     */
    private boolean isBusy;
    /**
     * True once POSLinkAndroid.init has run for the current settings. setSettings clears it so the
     * next PosLink re-initialises the library with the new connection settings.
     */
    private boolean initialized;
    /**
     * Cached connection used by payment and refund. It is created on first use and dropped by
     * setSettings.
     */
    private PosLink posLink;
    private PAXPinPadSettings settings;
    /**
     * Helper that handles tip requests and extra receipt printing. It is given this instance so it
     * can reach its state.
     */
    private PAXPinPadCompanion companion = new PAXPinPadCompanion(this);

    static {
        // Runs when the class is initialised. The same instance is registered as both the primary
        // and the secondary pin pad. It has no settings, so getId returns the placeholder and the
        // registry can use it to create real instances.
        PAXPinPad pinPad = new PAXPinPad();
        HardwareRegister.registerPinPad(pinPad);
        HardwareRegister.registerPinPadSecondary(pinPad);
    }

    /**
     * Saved device names start with this prefix. tryLoad uses it to claim names, and onUserSelect
     * adds a random 12-character suffix to it.
     */
    public static String ID_PREFIX = LOG_TAG;

    private PAXPinPad() {
        // Each construction sets POSLink's static log settings again: debug level, files named
        // POSLINK kept for 30 days, written to the root of external storage.
        LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
        LogSetting.setLogDays("30");
        LogSetting.setLogFileName("POSLINK");
        LogSetting.setLogMode(true);
        LogSetting.setOutputPath(Environment.getExternalStorageDirectory().toString());
    }

    /**
     * Elapsed-realtime timestamp of the last successful paced call. It is static, so the spacing
     * set by wrapDelay applies across all instances.
     */
    private static volatile long lastPaxCallFinishTs = 0;

    /**
     * Returns false after sending an error to the subscriber when a transaction is already
     * running. Otherwise it claims the busy flag, and the caller then owns the duty to reset it.
     */
    private boolean runPreChecks(SingleSubscriber<? super PinPadLocalData> s) {
        if (isBusy) {
            s.onError(new PosFailThrowable(PosFail.fromDeviceError(R.string.payment, R.string.operation_in_progress)));
            return false;
        }
        isBusy = true;
        return true;
    }

    private void resetCurrentState() {
        isBusy = false;
    }

    public PAXPinPadSettings getSettings() {
        return settings;
    }

    public void setSettings(PAXPinPadSettings settings) {
        // The flag and the cached link are cleared before the new settings are stored, so the next
        // getPaymentPosLink builds a connection from them. The settings are saved before they are
        // assigned.
        initialized = false;
        posLink = null;
        settings.save();
        this.settings = settings;
    }

    private PosLink getPaymentPosLink() {
        if (posLink == null) {
            posLink = createPosLink();
        }

        return posLink;
    }

    /**
     * Builds a fresh PosLink from the current settings and requires settings to be non-null. The
     * payment path caches the result through getPaymentPosLink, while onEndShift calls this method
     * directly each time.
     */
    PosLink createPosLink() {
        CommSetting commSetting = new CommSetting();

        if (settings.connectType == PaxConnectionType.USB_OR_AIDL) {
            commSetting.TimeOut = "30000";
            // On the local connection type, a device model starting with "E" uses USB, and any
            // other model uses AIDL.
            if (Build.MODEL.startsWith("E")) {
                commSetting.setType("USB");
            } else {
                commSetting.setType("AIDL");
            }
        } else if (settings.connectType == PaxConnectionType.TCP) {
            commSetting.TimeOut = "60000";

            commSetting.setType("TCP");
            commSetting.setSerialPort("COM1");
            commSetting.setBaudRate(settings.baudRate);
            commSetting.setDestIP(settings.ip);
            commSetting.setDestPort(settings.port);
            commSetting.setMacAddr("");
        }

        boolean autoDetectedDeviceName = false;

        // When auto-detect is on, the first USB device whose product name contains "q30" (ignoring
        // case) supplies the device name. If no device matches, the configured device name is
        // used, and only when it is non-empty.
        if (settings.autoDetectDeviceName) {
            List<UsbDevice> devices = UsbUtil.getDevices(Application.getInstance());
            if (!Utilities.isEmptyCollection(devices)) {
                for (UsbDevice device : devices) {
                    String name = device.getProductName();
                    if (name != null && name.toLowerCase().contains("q30")) {
                        commSetting.setDeviceName(device.getDeviceName());
                        autoDetectedDeviceName = true;
                        break;
                    }
                }
            }
        }

        if (!autoDetectedDeviceName) {
            if (settings.deviceName != null && !settings.deviceName.isEmpty()) {
                commSetting.setDeviceName(settings.deviceName);
            }
        }

        // Library init runs only on the first link built since the last setSettings. Later links
        // reuse that init and only get their own CommSetting.
        if (!initialized) {
            POSLinkAndroid.init(Application.getInstance().getBaseContext(), commSetting);
        }
        initialized = true;

        PosLink posLink = POSLinkCreator
                .createPoslink(Application.getInstance().getBaseContext());
        posLink.SetCommSetting(commSetting);

        return posLink;
    }

    @Override
    public Single<PinPadLocalData> processPayment(RestaurantOrderReceipt.ReceiptTender receiptTender, OrderContextForPinPad orderContextForPinPad) {
        // The delay is applied inside the retry wrapper, so the retry policy covers the paced
        // call.
        return wrapRetry(() -> wrapDelay(() -> processPaymentInternal(receiptTender, orderContextForPinPad)), "Pax payment");
    }

    private Single<PinPadLocalData> processPaymentInternal(RestaurantOrderReceipt.ReceiptTender receiptTender, OrderContextForPinPad orderContextForPinPad) {
        // The body runs on the io scheduler through composeSchedulers, because ProcessTrans blocks
        // until the terminal answers.
        return Single.create((Single.OnSubscribe<PinPadLocalData>)subscriber -> {

            if (!runPreChecks(subscriber)) return;

            if (receiptTender == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("receiptTender")));
                resetCurrentState();
                return;
            }

            if (receiptTender.tenderAmount == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("receiptTender.tenderAmount")));
                resetCurrentState();
                return;
            }

            PaymentRequest request = new PaymentRequest();
            request.TenderType = request.ParseTenderType("CREDIT");
            request.TransType = request.ParseTransType("SALE");

            // The terminal takes base and tip as separate whole-cent strings. For example, a
            // tender of 15.00 with a tip of 2.00 sends Amount "1300" and TipAmt "200".
            request.Amount = serializeWithoutDecimal(receiptTender.tipAmount != null
                    ? receiptTender.tenderAmount.subtract(receiptTender.tipAmount)
                    : receiptTender.tenderAmount);
            // A random ECR reference number from 1 up to 275598, since the upper bound of nextInt
            // is exclusive.
            request.ECRRefNum = Integer.toString(ThreadLocalRandom.current().nextInt(1, 275599));

            if (receiptTender.tipAmount != null) {
                request.TipAmt = serializeWithoutDecimal(receiptTender.tipAmount);
            }

            // Asks the terminal to capture a signature during the sale.
            request.ExtData = "<SignatureCapture>1</SignatureCapture>";

            try {
            PosLink posLink = getPaymentPosLink();
            posLink.PaymentRequest = request;
            ProcessTransResult result = posLink.ProcessTrans();

            // An OK code only means the exchange with the terminal worked. validatePaymentResponse
            // still checks the host result code, and on failure it has already sent the error, so
            // this path only resets and returns.
            if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                if (!validatePaymentResponse(posLink, result, subscriber)) {
                    resetCurrentState();
                    return;
                }

                PaymentResponse response = posLink.PaymentResponse;

                // The whole response is serialised to JSON. It is kept as additionalInfo and is
                // also added to the error text when the approved amount is missing.
                String responseJson = JsonUtils.getIdentityGson().toJson(response);

                PinPadLocalData pinPadData = new PinPadLocalData();
                pinPadData.authCode = response.AuthCode;
                if (response.ApprovedAmount != null) {
                    // For example, an ApprovedAmount of "1300" becomes 13.00.
                    pinPadData.amount = deserializeAddingDecimal(response.ApprovedAmount);
                } else {
                    subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Corrupted payment response\n" +
                            "Approved amount is less than 2 digits\n Received following payment response" + responseJson)));
                    resetCurrentState();
                    return;
                }
                pinPadData.referenceNumber = response.RefNum;
                pinPadData.additionalInfo = responseJson;
                pinPadData.paymentSystem = response.CardType;

                // Extra receipt printing is attached only when the order context has an id. A null
                // context here would throw and reach the catch block below.
                String orderId = orderContextForPinPad.getOrderId();

                if (orderId != null) {
                    companion.addAdditionalPrint(response, pinPadData, orderId);
                }

                subscriber.onSuccess(pinPadData);
            } else {
                log("Transaction processing error\nCode: " + result.Code.toString() + "\nMessage:" + result.Msg);
                subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Transaction processing error\n" +
                        "Code: " + result.Code.toString() + "\nMessage:" + result.Msg)));
            }

            // The busy flag is cleared and CancelTrans is called after success and after a failed
            // ProcessTrans alike.
            resetCurrentState();
            posLink.CancelTrans();
            } catch (RuntimeException e) {
                // Clears the busy flag before rethrowing, so an exception from the library cannot
                // leave the device locked.
                resetCurrentState();
                throw e;
            }
        }).compose(composeSchedulers());
    }

    @Override
    public Single<PinPadLocalData> adjustTips(PinPadLocalData pinPadData, RestaurantOrderReceipt.ReceiptTender receiptTender) {
        // Tip adjustment is not supported, which matches canAdjustTips returning false.
        return Single.error(new PosFailThrowable(PosFailType.NOT_IMPLEMENTED));
    }

    @Override
    public Single<PinPadLocalData> processRefund(PinPadLocalData pinPadData, OrderContextForPinPad orderContextForPinPad) {
        // Same pacing and retry wrapping as processPayment.
        return wrapRetry(() -> wrapDelay(() -> processRefundInternal(pinPadData, orderContextForPinPad)), "Pax refund");
    }

    private Single<PinPadLocalData> processRefundInternal(PinPadLocalData pinPadData, OrderContextForPinPad orderContextForPinPad) {
        return Single.create((Single.OnSubscribe<PinPadLocalData>)subscriber -> {
            if (!runPreChecks(subscriber)) {
                return;
            }

            // A RETURN needs the original reference number, auth code and amount. Each missing
            // value ends the call with its own error and clears the busy flag.
            if (Utilities.isEmptyText(pinPadData.referenceNumber)) {
                subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Cannot perform refund\n" +
                        "Reference number is missing")));
                resetCurrentState();
                return;
            }

            if (Utilities.isEmptyText(pinPadData.authCode)) {
                subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Cannot perform refund\n" +
                        "Auth code is missing")));
                resetCurrentState();
                return;
            }

            if (pinPadData.amount == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("receiptTender.tenderAmount")));
                resetCurrentState();
                return;
            }

            try {
            PosLink posLink = getPaymentPosLink();
            PaymentRequest request = new PaymentRequest();
            request.TenderType = request.ParseTenderType("CREDIT");
            request.TransType = request.ParseTransType("RETURN");
            // Links the return to the original sale. The original reference number is also reused
            // as the ECR reference.
            request.OrigRefNum = pinPadData.referenceNumber;
            request.AuthCode = pinPadData.authCode;

            // For example, a refunded amount of 13.00 is sent as "1300".
            request.Amount = serializeWithoutDecimal(pinPadData.amount);
            request.ECRRefNum = pinPadData.referenceNumber;

            posLink.PaymentRequest = request;
            ProcessTransResult result = posLink.ProcessTrans();

            if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                if (!validatePaymentResponse(posLink, result, subscriber)) {
                    resetCurrentState();
                    return;
                }
                subscriber.onSuccess(getPinPadLocalData(posLink));
            } else {
                // Return failed, try voiding the original transaction instead
                request.TransType = request.ParseTransType("VOID");
                // The same request object is sent again with only the transaction type changed, so
                // the reference, auth code and amount carry over to the VOID. A validation failure
                // after an OK return does not reach this fallback.
                result = posLink.ProcessTrans();
                if (result.Code == ProcessTransResult.ProcessTransResultCode.OK) {
                    if (!validatePaymentResponse(posLink, result, subscriber)) {
                        resetCurrentState();
                        return;
                    }
                    subscriber.onSuccess(getPinPadLocalData(posLink));
                } else {
                    subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Refund error\n" +
                            "Code: " + result.Code.toString() + "\nMessage:" + result.Msg)));
                }
            }
            resetCurrentState();
            } catch (RuntimeException e) {
                resetCurrentState();
                throw e;
            }
        }).compose(composeSchedulers());
    }

    /**
     * Maps the response of a successful return or void into PinPadLocalData. The amount is set
     * only when ApprovedAmount is present.
     */
    private PinPadLocalData getPinPadLocalData(PosLink posLink) {
        String responseJson = JsonUtils.getIdentityGson().toJson(posLink.PaymentResponse);

        PinPadLocalData pinPadData = new PinPadLocalData();
        pinPadData.authCode = posLink.PaymentResponse.AuthCode;
        if (posLink.PaymentResponse.ApprovedAmount != null) {
            pinPadData.amount = deserializeAddingDecimal(posLink.PaymentResponse.ApprovedAmount);
        }
        if (posLink.PaymentResponse.ApprovedAmount != null && posLink.PaymentResponse.ApprovedAmount.length() >= 2) {
            pinPadData.amount = deserializeAddingDecimal(posLink.PaymentResponse.ApprovedAmount);
        }
        pinPadData.referenceNumber = posLink.PaymentResponse.RefNum;
        pinPadData.additionalInfo = responseJson;
        return pinPadData;
    }

    @Override
    public Single<Object> onEndShift() {
        // Closes the batch on a newly built link, outside the busy flag and the pacing delay. Any
        // non-OK code ends the Single with an error. On success it emits a plain Object.
        return Single.fromCallable(() -> {
            PosLink posLink = createPosLink();
            BatchRequest request = new BatchRequest();
            request.TransType = request.ParseTransType("BATCHCLOSE");
            // EDC type 0 is passed unchanged to the library for the batch close.
            request.EDCType = 0;
            posLink.BatchRequest = request;
            ProcessTransResult result = posLink.ProcessTrans();
            if (result.Code != ProcessTransResult.ProcessTransResultCode.OK) {
                throw new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.end_shift), "Close error\n" +
                        "Code: " + result.Code.toString() + "\nMessage:" + result.Msg));
            }
            return new Object();
        }).compose(composeSchedulers());
    }

    @Override
    public boolean canPrintXReport() {
        return false;
    }

    @Override
    public Single<Object> printXReport() {
        return RxHelper.notSupported();
    }

    @Override
    public boolean canAdjustTips() {
        return false;
    }

    @Override
    public boolean canRequestTips() {
        // Requires settings, so it must not be called on the registered placeholder instance.
        return settings.canRequestTips;
    }

    @Override
    public Single<BigDecimal> requestTips(List<DiscountCalculator> proposedTips) {
        return companion.requestTips(proposedTips);
    }

    @Override
    public String getId() {
        // The registered factory instance has no settings and reports a fixed placeholder id.
        if (settings == null) {
            return "PAX_PINPAD_PLACEHOLDER";
        }
        return settings.paxPinPadId;
    }

    @Override
    public String getDisplayname() {
        String info = "";
        if (settings != null) {
            switch (settings.connectType) {
                case USB_OR_AIDL:
                    info = "(USB\\Aidl)";
                    break;
                case TCP:
                    info = "(" + settings.ip + ":" + settings.port + ")";
                    break;
            }
        }
        return "PAX " + info;
    }

    public String getDebugInfo() {
        return "";
    }

    @Override
    public void openConfiguration(BaseActivity activity) {
        new PAXConfigurationDialogShower(activity, this).show();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        return false;
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Set only while the tip test below is running. It is cleared on error and after the Single
     * terminates.
     */
    volatile boolean testDebugMode = false;

    @Override
    public Single<Object> test(ThrowableMapper errorMapper, HardwareRegister.DeviceType deviceType) {
        if (settings.canRequestTips) {
            testDebugMode = true;

            // Fills the default tip variants with a base price of 10 before asking the terminal,
            // so the test shows realistic amounts. Each result is reported in a dialog.
            List<DiscountCalculator> proposedTips = new OrderPresenterState().tipsVariants;
            BigDecimal itemPrice = BigDecimal.TEN;

            for (DiscountCalculator proposedTip : proposedTips) {
                proposedTip.applyTo(itemPrice);
            }

            return requestTips(proposedTips)
                    .map(tips -> {
                        AlertDialogHelper.showInfoDialog(null, "got tips from PAX " + Formatter.formatAmount(tips) + " (canRequestTips=" + canRequestTips() + ")");
                        return new Object();
                    })
                    .doOnError(e -> {
                        testDebugMode = false;
                    })
                    .doAfterTerminate(() -> {
                        testDebugMode = false;
                    });
        }

        // When tip requests are off, nothing is sent to the terminal. The user sees a toast on the
        // main thread, and the Single emits an empty string.
        return Single.fromCallable(() -> {
            ThreadUtils.runOnMainThread(() -> Toaster.show("Only testing tips is supported"));
            return "";
        });
    }

    @Override
    public Single<Object> warmUp() {
        // No warm-up is needed, so the call succeeds at once with the ignore token.
        return Single.just(Utilities.ignoreToken);
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        // The endpoint is not looked at. The device is hidden whenever isRussianEnv reports true.
        return ServerEndpoints.isRussianEnv();
    }

    @Override
    public HardwareDevice onUserSelect() {
        // The registered instance acts as a factory. Each selection creates a new instance with
        // fresh settings and a unique id, which are saved through setSettings.
        PAXPinPad result = new PAXPinPad();
        PAXPinPadSettings settings = new PAXPinPadSettings();
        settings.fixAfterLoad(ID_PREFIX + Utilities.randomAlphanumeric(12));
        result.setSettings(settings);
        return result;
    }

    @Override
    public HardwareDevice tryLoad(String name, HardwareRegister.DeviceType deviceType) {
        // Names without the prefix belong to other device types, so null lets the registry try the
        // next loader.
        if (!name.startsWith(ID_PREFIX)) {
            return null;
        }
        PAXPinPadSettings newSettings = PAXPinPadSettings.Companion.load(name);
        PAXPinPad result = new PAXPinPad();
        result.setSettings(newSettings);
        return result;
    }

    private String serializeWithoutDecimal(BigDecimal value) {
        // Scales to two decimals, then removes the point to give whole cents. For example, 12.5
        // gives "12.50", which gives "1250", and 7 gives "700".
        return value.setScale(2, BigDecimal.ROUND_HALF_DOWN).toPlainString().replace(".", "");
    }

    private BigDecimal deserializeAddingDecimal(String stringValue) {
        BigDecimal value;
        // Puts back the two implied decimals. For example, "5" gives 0.05, "45" gives 0.45 and
        // "1250" gives 12.50. An empty string gives null.
        if (stringValue.length() == 1) {
            value = new BigDecimal(new StringBuilder(stringValue).insert(0, "0.0").toString());
        } else if (stringValue.length() == 2) {
            value = new BigDecimal(new StringBuilder(stringValue).insert(0, "0.").toString());
        } else if (stringValue.length() > 2) {
            value = new BigDecimal(new StringBuilder(stringValue).insert(stringValue.length() - 2, ".").toString());
        } else {
            value = null;
        }

        return value;
    }

    <T1> Single.Transformer<T1, T1> composeSchedulers() {
        // The work subscribes on the io scheduler, so blocking terminal calls stay off the UI
        // thread, and results are observed on the Android main thread.
        return s -> s
                .subscribeOn(Schedulers.io())
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Returns true only for result code "000000". Every false return has already sent an error to
     * the subscriber, so callers must only clear the busy flag and stop. Known codes get a short
     * description, and any other code is reported as "Transaction failed" with the terminal's
     * result text.
     */
    private boolean validatePaymentResponse(PosLink posLink, ProcessTransResult result, SingleSubscriber<? super PinPadLocalData> subscriber) {
        if (posLink.PaymentResponse == null) {
            subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Payment response is empty\n" +
                    "Code: " + result.Code.toString() + "\nMessage:" + result.Msg)));
            return false;
        }

        if (Utilities.isEmptyText(posLink.PaymentResponse.ResultCode)) {
            subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), "Result code is empty\n" +
                    "Code: " + result.Code.toString() + "\nMessage:" + result.Msg)));
            return false;
        }

        if (!posLink.PaymentResponse.ResultCode.equals("000000")) {
            String resultErrorDescription = null;
            switch (posLink.PaymentResponse.ResultCode) {
                case "100001":
                    resultErrorDescription = "Transaction timeout";
                    break;
                case "100002":
                    resultErrorDescription = "Transaction aborted";
                    break;
                case "100003":
                    resultErrorDescription = "Format error";
                    break;
                case "000100":
                    resultErrorDescription = "Transaction declined";
                    break;
            }

            if (resultErrorDescription == null) {
                resultErrorDescription = "Transaction failed";
            }

            String source = resultErrorDescription + "\nResult code: " + posLink.PaymentResponse.ResultCode + "\nResult text: " + posLink.PaymentResponse.ResultTxt;

            subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment), source)));
            return false;
        }
        return true;
    }

    private Single<PinPadLocalData> wrapRetry(rx.functions.Func0<Single<PinPadLocalData>> f, String name) {
        // Hands the supplier to the shared error-handling helper with the retry policy, reporting
        // on the main thread under the given name.
        return RxHelper.supplyWithErrorHandling(
                f,
                RxExtensionsKtKt.retryPolicy(true),
                name,
                rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private <T> Single<T> wrapDelay(rx.functions.Func0<Single<T>> tjsupplier) {
        // The configured spacing is made non-negative and capped at 60000 ms. It is read when this
        // method is called, not when the returned Single is subscribed.
        int _delayMillis = Math.min(Math.abs(settings.delayAmongRequests), 60000); // 60 sec max

        // Waits only for what is left of the spacing since the last success. For example, with
        // 2000 ms spacing and a call that finished 500 ms ago, the wait is 1500 ms. After a long
        // gap it falls to 1 ms, and with zero spacing the outer min makes it 0.
        long delayMillis = Math.min(Math.max((lastPaxCallFinishTs + _delayMillis) - SystemClock.elapsedRealtime(), 1), _delayMillis);

        AppLogger.logDebug(LOG_TAG, "schedule request with delay " + delayMillis);

        return Single.just("")
                .delay(delayMillis, TimeUnit.MILLISECONDS, rx.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((rx.functions.Func1<String, Single<T>>) a -> tjsupplier.call())
                .doOnSuccess(a -> {
                    // Only successful calls update the shared timestamp, so a failed call does not
                    // push back the next request.
                    lastPaxCallFinishTs = SystemClock.elapsedRealtime();
                });
    }

    @Override
    public String toString() {
        return "PAXPinPad{" +
                "gotSettings=" + (settings != null) +
                " hash=" + this.hashCode() +
                '}';
    }

    private void log(String s) {
        AppLogger.logDebug(LOG_TAG, s);
    }
}
