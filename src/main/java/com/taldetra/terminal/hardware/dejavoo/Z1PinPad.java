/*
 * Card sale and refund handling for a pin pad, driven through a DejavooTerminal over a proxy
 * transport. The static block builds one instance and registers it with HardwareRegister; that
 * instance reads its auth key and register ID into a Z1PinPadSettings object from AppSettings when
 * it is created. processPayment and processRefund each return a Single. On subscription it checks
 * the settings and inputs, opens a fresh terminal, sends one Debit request (Sale or Return) and
 * maps the response to PinPadLocalData or to a PosFailThrowable. openConfiguration shows an editor
 * on a copy of the settings, and onActivityResult takes the edited copy back, saves it and posts
 * SETTINGS_CHANGED.
 */
package com.taldetra.terminal.hardware.dejavoo;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.welrador.dejapay.DejavooTerminal;
import com.welrador.dejapay.IRequestCallback;
import com.welrador.dejapay.exception.DejavooThrowable;
import com.welrador.dejapay.models.DejavooPaymentType;
import com.welrador.dejapay.models.DejavooTransactionRequest;
import com.welrador.dejapay.models.DejavooTransactionResponse;
import com.welrador.dejapay.models.DejavooTransactionType;
import com.welrador.dejapay.transports.ProxyDejavooTransport;
import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService;
import com.ixtavex.ypos.terminal.order.activeorders.DiscountCalculator;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import rx.Single;
import rx.SingleSubscriber;

public class Z1PinPad implements PinPadPaymentService {
    /**
     * Fallback proxy base URL. The AppSettings string "DEJAVOO_PROXY_URL" is read again each time
     * a terminal is built, so a changed setting applies to the next payment or refund.
     */
    private static final String DEJAVOO_PROXY_URL = "https://spinpos.net/spin/";

    /**
     * Read once when the instance is created and replaced as a whole by onActivityResult.
     * runPreChecks and every later request read it. Without stored settings both fields are empty
     * strings, so payments fail in runPreChecks until the user fills them in.
     */
    private Z1PinPadSettings settings = Z1PinPadSettings.load();

    /**
     * Private, so instances come from this class's static block, which registers one with
     * HardwareRegister.
     */
    private Z1PinPad() {
    }

    /**
     * JSON-mapped configuration. The SerializedName keys fix the field names used both in
     * AppSettings and in the JSON passed to and from the configuration fragment.
     */
    public static class Z1PinPadSettings {
        @SerializedName("auth_key")
        public String authKey;

        @SerializedName("register_id")
        public String registerId;

        /**
         * Storage key for the serialised settings. Objects saved under another key are not found
         * by load, which then returns empty defaults.
         */
        private static final String SP_KEY = "Z1_PIN_PAD_SETTINGS_KEY";

        public static Z1PinPadSettings load() {
            Z1PinPadSettings res = AppSettings.getObjectSetting(SP_KEY, Z1PinPadSettings.class);

            // A missing stored object gives defaults, so load never returns null.
            return res != null ? res : newDefault();
        }

        /**
         * Fields start as empty strings, which runPreChecks treats as not configured.
         */
        private static Z1PinPadSettings newDefault() {
            Z1PinPadSettings s = new Z1PinPadSettings();
            s.authKey = "";
            s.registerId = "";
            return s;
        }

        /**
         * Stores the whole object under SP_KEY; onActivityResult calls it after replacing the
         * settings field.
         */
        public void save() {
            AppSettings.setObjectSetting(SP_KEY, this);
        }
    }

    public String getDebugInfo() {
        return "";
    }

    // Registers this pin pad with the hardware registry on class load
    static {
        HardwareRegister.registerPinPad(new Z1PinPad());
    }

    @Override
    public String getId() {
        return "DejavooZ1PinPad";
    }

    @Override
    public String getDisplayname() {
        return "Dejavoo Z1";
    }

    @Override
    public boolean isConfigurable() {
        return true;
    }

    @Override
    public HardwareDevice onUserSelect() {
        // Selecting the device needs no setup step, so the registered instance itself is returned.
        return this;
    }

    @Override
    public HardwareDevice tryLoad(String deviceId, HardwareRegister.DeviceType deviceType) {
        // Always null: this class does not rebuild a device from a stored id and type.
        return null;
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint terminal) {
        return false;
    }

    @Override
    public Single<PinPadLocalData> processPayment(RestaurantOrderReceipt.ReceiptTender receiptTender, OrderContextForPinPad orderContext) {
        // Nothing runs until subscription. Each subscription repeats the checks, connects a new
        // terminal and sends its own sale request, so subscribing twice sends two transactions.
        return Single.create((Single.OnSubscribe<PinPadLocalData>) subscriber -> {
            // On failure runPreChecks has already emitted the error, so the lambda only returns.
            if (!runPreChecks(subscriber)) {
                return;
            }

            // Each validation emits a single onError and returns at once, so the Single never
            // signals twice.
            if (receiptTender == null) {
                subscriber.onError(new PosFailThrowable(
                        PosFail.fromMissingArgument("receiptTender")));
                return;
            }

            if (receiptTender.tenderAmount == null) {
                subscriber.onError(new PosFailThrowable(
                        PosFail.fromMissingArgument("receiptTender.tenderAmount")));
                return;
            }

            // A new transport and terminal are built for every call from the current proxy URL
            // setting and credentials.
            DejavooTerminal terminal = new DejavooTerminal(
                    new ProxyDejavooTransport(AppSettings.getStringSetting("DEJAVOO_PROXY_URL", DEJAVOO_PROXY_URL), settings.authKey, settings.registerId));
            terminal.connect();

            DejavooTransactionRequest request = new DejavooTransactionRequest();
            // The same auth key and register ID go both to the transport and into the request.
            request.setAuthenticationKey(settings.authKey);
            request.setRegisterId(settings.registerId);
            request.setPaymentType(DejavooPaymentType.Debit);
            request.setTransactionType(DejavooTransactionType.Sale);
            // The amount is cut to cents before conversion to float, for example 12.349 becomes
            // 12.34, not 12.35.
            request.setAmount(
                    receiptTender.tenderAmount.setScale(2, RoundingMode.DOWN).floatValue());

            // The tip is set only when present and is cut to cents the same way as the amount.
            if (receiptTender.tipAmount != null) {
                request.setTip(receiptTender.tipAmount.setScale(2, RoundingMode.DOWN).floatValue());
            }

            request.setInvoiceNumber("");
            // A random reference id from 1 to 275598 inclusive, since nextInt excludes its upper
            // bound. The reference id that processRefund later sends comes from the response and
            // is stored in referenceNumber.
            request.setReferenceId(Integer.toString(ThreadLocalRandom.current().nextInt(1, 275599)));
            // Signature capture is declined and no receipt is requested. A response that still
            // asks for a signature is turned into an error below.
            request.setSignatureCapable(false);
            request.setReceiptType(DejavooTransactionRequest.ReceiptType.No);

            terminal.sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
                @Override
                public void onResponse(DejavooTransactionResponse response) {
                    // The signature check comes before the result code, so even a succeeded
                    // response that needs a signature ends as an error.
                    if (response.isSignatureRequired()) {
                        subscriber.onError(new PosFailThrowable(
                                PosFail.fromDeviceError(
                                        DeviceUtils.getString(R.string.payment),
                                        "Signature not supported")));

                    } else if (response.getResultCode() == DejavooTransactionResponse.ResultCode.Failed) {
                        // The error text joins the processor message and the raw packet returned
                        // by the device.
                        String message = "Transaction failed\n";
                        message += "Message from processor: " + response.getMessage();
                        message += "\nRaw response:\n" + response.getPacketRaw();

                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(
                                DeviceUtils.getString(R.string.payment),
                                message)));

                    } else if (response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded) {
                        // The whole response is also serialised to JSON and kept in additionalInfo
                        // next to the parsed fields.
                        String rawJson = JsonUtils.toJson(response);

                        PinPadLocalData pinPadData = new PinPadLocalData();

                        // Amount and tip are rebuilt as BigDecimal from the text form of the
                        // returned values.
                        pinPadData.amount = new BigDecimal(response.getAmount(null).toString());
                        pinPadData.tipAmount = new BigDecimal(response.getTip(null).toString());
                        pinPadData.authCode = response.getAuthenticationCode();
                        // A missing reference id becomes an empty string, which processRefund's
                        // isEmptyText check refuses.
                        pinPadData.referenceNumber = response.getReferenceId() != null ? response.getReferenceId() : "";
                        pinPadData.additionalInfo = rawJson;

                        subscriber.onSuccess(pinPadData);
                    } else {
                        // Any other result code is reported as an error with the raw packet
                        // attached.
                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment),
                                "Unknown result code\nRaw response:\n" + response.getPacketRaw())));
                    }
                }

                @Override
                public void onError(DejavooThrowable error) {
                    // Library or transport failures are wrapped as device errors too, with the
                    // throwable's toString as the detail.
                    subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment),
                            "Dejavoo threw an exception\n" + error.toString())));
                }
            });

        });
    }

    @Override
    public Single<PinPadLocalData> processRefund(PinPadLocalData pinPadLocalData, OrderContextForPinPad orderContext) {
        // Same flow as processPayment, but sent as a Return with the amounts and reference number
        // stored from an earlier payment response.
        return Single.create((Single.OnSubscribe<PinPadLocalData>) subscriber -> {
            if (!runPreChecks(subscriber)) {
                return;
            }

            // The stored reference number is required because it is sent below as the request's
            // reference id.
            if (Utilities.isEmptyText(pinPadLocalData.referenceNumber)) {
                subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment),
                        "Cannot perform refund\nReference number is missing")));
                return;
            }

            if (pinPadLocalData.amount == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("receiptTender.tenderAmount")));
                return;
            }

            DejavooTerminal terminal = new DejavooTerminal(
                    new ProxyDejavooTransport(AppSettings.getStringSetting("DEJAVOO_PROXY_URL", DEJAVOO_PROXY_URL), settings.authKey, settings.registerId));
            terminal.connect();

            DejavooTransactionRequest request = new DejavooTransactionRequest();
            request.setAuthenticationKey(settings.authKey);
            request.setRegisterId(settings.registerId);
            request.setPaymentType(DejavooPaymentType.Debit);
            request.setTransactionType(DejavooTransactionType.Return);
            // Unlike the payment, scaling here uses ROUND_HALF_DOWN: 12.345 becomes 12.34 and
            // 12.346 becomes 12.35. Values with at most two decimals pass unchanged.
            request.setAmount(pinPadLocalData.amount.setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());

            if (pinPadLocalData.tipAmount != null) {
                request.setTip(pinPadLocalData.tipAmount.setScale(2, BigDecimal.ROUND_HALF_DOWN).floatValue());
            }

            request.setInvoiceNumber("");
            // Sends back the reference id that the earlier response returned.
            request.setReferenceId(pinPadLocalData.referenceNumber);
            request.setSignatureCapable(false);
            request.setReceiptType(DejavooTransactionRequest.ReceiptType.No);

            terminal.sendTransactionRequest(request, new IRequestCallback<DejavooTransactionResponse>() {
                @Override
                public void onResponse(DejavooTransactionResponse response) {
                    // Response handling matches processPayment, signature check first.
                    if (response.isSignatureRequired()) {
                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(
                                DeviceUtils.getString(R.string.payment), "Signature not supported")));
                    } else if (response.getResultCode() == DejavooTransactionResponse.ResultCode.Failed) {
                        String message = "Transaction failed\n";
                        message += "Message the from processor: " + response.getMessage();
                        message += "\nRaw response:\n" + response.getPacketRaw();

                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(
                                DeviceUtils.getString(R.string.payment), message)));

                    } else if (response.getResultCode() == DejavooTransactionResponse.ResultCode.Succeded) {
                        String rawJson = JsonUtils.toJson(response);

                        PinPadLocalData pinPadData = new PinPadLocalData();

                        // The result describes the refund response, not the original sale.
                        pinPadData.amount = new BigDecimal(response.getAmount(null).toString());
                        pinPadData.tipAmount = new BigDecimal(response.getTip(null).toString());
                        pinPadData.authCode = response.getAuthenticationCode();
                        pinPadData.referenceNumber = response.getReferenceId() != null ? response.getReferenceId() : "";
                        pinPadData.additionalInfo = rawJson;

                        subscriber.onSuccess(pinPadData);
                    } else {
                        subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment),
                                "Unknown result code\nRaw response:\n" + response.getPacketRaw())));
                    }
                }

                @Override
                public void onError(DejavooThrowable error) {
                    subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment),
                            "Dejavoo threw an exception\n" + error.toString())));
                }
            });
        });
    }

    @Override
    public boolean canPrintXReport() {
        // X reports, tip prompts and tip adjustment are not offered, so each of the three can*
        // methods returns false.
        return false;
    }

    @Override
    public Single<Object> printXReport() {
        // Returns RxHelper's not-supported Single.
        return RxHelper.notSupported();
    }

    @Override
    public boolean canRequestTips() {
        return false;
    }

    @Override
    public Single<BigDecimal> requestTips(List<DiscountCalculator> discountCalculators) {
        // cast turns RxHelper's Single<Object> into the Single<BigDecimal> the interface requires.
        return RxHelper.notSupported().cast(BigDecimal.class);
    }

    @Override
    public boolean canAdjustTips() {
        return false;
    }

    @Override
    public Single<PinPadLocalData> adjustTips(PinPadLocalData pinPadLocalData, RestaurantOrderReceipt.ReceiptTender tender) {
        return null;
    }

    @Override
    public Single<Object> onEndShift() {
        // Nothing to do at shift end, so it completes at once with the ignore token.
        return Single.just(Utilities.ignoreToken);
    }

    @Override
    public void openConfiguration(BaseActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();

        // The fragment gets a serialised copy of the current settings, so edits there leave this
        // object alone until onActivityResult stores the result.
        BaseFragment f = Z1PinPadConfigurationFragment.newInstance(settings);
        f.show(fm, f.getLogTag());
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        // Handles only the settings request code with RESULT_OK. Returning false tells the caller
        // the result was not consumed here.
        if (requestCode == RequestCodes.Z1_PIN_PAD_SETTINGS && resultCode == Activity.RESULT_OK) {
            // The edited copy replaces the field and is saved, and this device is passed in the
            // SETTINGS_CHANGED notification. Later payments and refunds use the new values.
            settings = JsonUtils.fromJson(data.getStringExtra("EXTRA_Z1_PIN_PAD_SETTINGS"),
                    Z1PinPadSettings.class);
            settings.save();

            NotificationCenter.getInstance().postNotification(NotificationCenter.SETTINGS_CHANGED, this);

            return true;
        }
        return false;
    }


    @Override
    public Single<Object> warmUp() {
        // Warm-up has nothing to prepare and succeeds at once.
        return Single.just("");
    }

    @Override
    public Single<Object> test(ThrowableMapper throwableMapper, HardwareRegister.DeviceType deviceType) {
        // The test passes without contacting the terminal; fromCallable waits until subscription
        // to produce the value.
        return Single.fromCallable(() -> Utilities.ignoreToken);
    }

    /**
     * Emits an error for the first empty credential, checking the auth key before the register ID,
     * and returns false. Callers must stop when it returns false, since the subscriber has already
     * been signalled.
     */
    private boolean runPreChecks(SingleSubscriber<? super PinPadLocalData> subscriber) {
        if (Utilities.isEmptyText(settings.authKey)) {
            subscriber.onError(new PosFailThrowable(PosFail.fromString(
                    "Auth key is empty. Please fill needed values in settings")));
            return false;
        }

        if (Utilities.isEmptyText(settings.registerId)) {
            subscriber.onError(new PosFailThrowable(PosFail.fromString(
                    "Register ID empty. Please fill needed values in settings")));
            return false;
        }

        return true;
    }

}
