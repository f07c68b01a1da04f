/*
 * Runs card sales, refunds and tip adjustments through a separate payment app on the same Android
 * device, which is reached by an implicit intent and answers through onActivityResult. Each
 * transaction method returns an RxJava Single; on subscription it runs shared prechecks that park
 * the subscriber in one field, builds a JSON request from the stored credentials and amounts, and
 * launches it with startActivityForResult. The matching request code then routes the result to
 * processExadigmResponse, which completes that parked subscriber and clears it. Credentials
 * persist in app settings through the nested settings class, and a static initializer registers
 * one instance with the hardware register when the class is loaded.
 */
package com.taldetra.terminal.hardware.exadigm;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.FragmentManager;

import com.taldetra.terminal.hardware.exadigm.models.TransactionRequest;
import com.taldetra.terminal.hardware.exadigm.models.TransactionResponse;
import com.taldetra.terminal.hardware.fragments.N5PinPadConfigurationFragment;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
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
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.regex.Pattern;

import rx.Single;
import rx.SingleSubscriber;

public class N5PinPad implements PinPadPaymentService {
    /**
     * Holds the three credentials placed in the action block of every request; runPreChecks
     * rejects any request while one of them is empty.
     */
    public static class N5PinPadSettings {
        /**
         * When serialized with Gson, this field uses the key user_id instead of the field name.
         */
        @SerializedName("user_id")
        public String userId;
        public String password;
        public String processor;
        private static final String SP_KEY = "N5_PIN_PAD_SETTINGS_KEY";

        /**
         * Never returns null: with nothing stored it falls back to empty strings, so callers can
         * read the fields directly.
         */
        public static N5PinPadSettings load() {
            N5PinPadSettings data = AppSettings.getObjectSetting(N5PinPadSettings.SP_KEY, N5PinPadSettings.class);
            return (data != null) ? data : N5PinPadSettings.newDefault();
        }

        /**
         * Empty strings rather than nulls, so the emptiness checks in runPreChecks report a clear
         * message for each missing value.
         */
        private static N5PinPadSettings newDefault() {
            N5PinPadSettings result = new N5PinPadSettings();
            result.userId = "";
            result.password = "";
            result.processor = "";
            return result;
        }

        /**
         * Overwrites the whole stored object under the single SP_KEY entry.
         */
        public void save() {
            AppSettings.setObjectSetting(N5PinPadSettings.SP_KEY, this);
        }
    }

    /**
     * Implicit intent action; the request is routed to whichever installed activity declares it.
     */
    private static final String EXADIGM_INTENT_ACTION_INTEGRATOR = "android.intent.action.Integrator";
    /**
     * Extra key that carries the request JSON built in getExadigmIntent.
     */
    private static final String EXADIGM_BUNDLE_KEY_TRAN_REQUEST = "Input";
    /**
     * Extra key in the returned intent that carries the response JSON parsed by
     * processExadigmResponse.
     */
    private static final String EXADIGM_BUNDLE_KEY_TRANS_DATA = "transdata";
    /**
     * These transaction type strings are sent unchanged as the type of the payment object.
     */
    private static final String EXADIGM_TRANS_TYPE_SALE = "Sale";
    private static final String EXADIGM_TRANS_TYPE_REFUND = "Return";
    private static final String EXADIGM_TRANS_TYPE_TIPS_ADJUST = "Tip Adjustment";
    /**
     * Shared Gson instance for parsing both fresh responses and the response JSON stored in
     * additionalInfo.
     */
    private static final Gson gson = new GsonBuilder().create();
    /**
     * Read each time a request is built, so a settings change takes effect on the next
     * transaction.
     */
    private N5PinPadSettings settings;
    /**
     * Pattern.quote makes the word literal and find() matches it anywhere, ignoring case, so a
     * host message such as "Approved - SUCCESS" counts as success.
     */
    private static final Pattern SUCCESS_PATTERN = Pattern.compile(Pattern.quote("success"), Pattern.CASE_INSENSITIVE);
    private static final Pattern DECLINE_PATTERN = Pattern.compile(Pattern.quote("decline"), Pattern.CASE_INSENSITIVE);


    //region Singleton
    private N5PinPad() {
        // Settings are read from storage once here and afterwards replaced only by the settings
        // result in onActivityResult.
        this.settings = N5PinPadSettings.load();
    }

    static {
        // Runs once when the class is loaded; with the private constructor, this is the only
        // instance the class creates itself.
        N5PinPad n5PinPad = new N5PinPad();
        HardwareRegister.registerPinPad(n5PinPad);
    }
    //endregion

    private SingleSubscriber<? super PinPadLocalData> subscriber; // Only one request is handled at a time.

    @Override
    public String getId() {
        return "ExadigmN5PinPad";
    }

    @Override
    public String getDisplayname() {
        return "Exadigm N5";
    }

    public String getDebugInfo() {
        return "";
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        return false;
    }

    @Override
    public HardwareDevice tryLoad(final String deviceFullId, HardwareRegister.DeviceType deviceType) {
        // Always returns null, so this class yields no device when loading by id; selection goes
        // through onUserSelect instead.
        return null;
    }

    @Override
    public Single<PinPadLocalData> processPayment(RestaurantOrderReceipt.ReceiptTender receiptTender, OrderContextForPinPad orderContext) {
        // Nothing runs until subscription; each subscription performs its own checks and launches
        // its own intent.
        return Single.create(subscriber -> {
            // On failure runPreChecks has already emitted the error and has not taken the request
            // slot, so returning without a reset leaves any request already in progress untouched.
            if (!runPreChecks(subscriber))
                return;

            // From here the slot is held, so every failure path must call resetCurrentState, or
            // all later requests would fail as an operation in progress.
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

            // The tender amount includes the tip, while the app takes base and tip separately:
            // tender 25.00 with tip 5.00 sends base 20.00 and tip 5.00; with no tip the whole
            // tender is the base.
            BigDecimal saleAmount;
            if (receiptTender.tipAmount == null)
                saleAmount = receiptTender.tenderAmount;
            else
                saleAmount = receiptTender.tenderAmount.subtract(receiptTender.tipAmount);

            Intent intent = getExadigmIntent(EXADIGM_TRANS_TYPE_SALE, saleAmount, receiptTender.tipAmount, null);
            if (intent != null) {
                // The result returns through onActivityResult with RequestCodes.PAYMENT, and the
                // parked subscriber stays pending until then.
                final Activity activity = Application.getInstance().getCurrentActivity();
                activity.startActivityForResult(intent, RequestCodes.PAYMENT);
            } else {
                // A null intent means there was no current activity or no installed app resolved
                // the action.
                this.subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(DeviceUtils.getString(R.string.payment),
                        DeviceUtils.getString(R.string.exadigm_activity_missing_cannot_handle_payment))));
                resetCurrentState();
            }
        });
    }

    @Override
    public Single<PinPadLocalData> processRefund(PinPadLocalData pinPadData, OrderContextForPinPad orderContext) {
        return Single.create(subscriber -> {
            if (!runPreChecks(subscriber))
                return;

            if (pinPadData == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("pinPadData")));
                resetCurrentState();
                return;
            }
            if (pinPadData.additionalInfo == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("pinPadData.additionalInfo")));
                resetCurrentState();
                return;
            }
            if (pinPadData.amount == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("receiptTender.tenderAmount")));
                resetCurrentState();
                return;
            }

            // additionalInfo holds the raw response JSON saved on an earlier success, which is how
            // the original transaction id is recovered; an empty string parses to null and is
            // caught just below.
            TransactionResponse data = gson.fromJson(pinPadData.additionalInfo, TransactionResponse.class);
            if (data == null || data.packetData == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromString(R.string.n5_transaction_metadata_couldnt_be_parsed)));
                resetCurrentState();
                return;
            }
            if (Utilities.isEmptyText(data.packetData.transactionID)) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("N5 transaction metadata doesn't have a transactionId")));
                resetCurrentState();
                return;
            }

            // The stored amount is base plus tip, so subtracting the tip gives back the base:
            // 22.50 with tip 2.50 sends base 20.00.
            BigDecimal saleAmount;
            if (pinPadData.tipAmount == null)
                saleAmount = pinPadData.amount;
            else
                saleAmount = pinPadData.amount.subtract(pinPadData.tipAmount);

            // The refund refers to the original transaction by its id instead of card data.
            Intent intent = getExadigmIntent(EXADIGM_TRANS_TYPE_REFUND, saleAmount, pinPadData.tipAmount, data.packetData.transactionID);
            if (intent != null) {
                final Activity activity = Application.getInstance().getCurrentActivity();
                activity.startActivityForResult(intent, RequestCodes.REFUND);
            } else {
                this.subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(R.string.refund,
                        R.string.exadigm_activity_missing_cannot_handle_refund)));
                resetCurrentState();
            }
        });
    }

    @Override
    public Single<PinPadLocalData> adjustTips(PinPadLocalData pinPadData, RestaurantOrderReceipt.ReceiptTender receiptTender) {
        return Single.create(subscriber -> {
            if (!runPreChecks(subscriber))
                return;

            if (pinPadData == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("pinPadData")));
                resetCurrentState();
                return;
            }

            if (pinPadData.additionalInfo == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("pinPadData.additionalInfo")));
                resetCurrentState();
                return;
            }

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

            // The stored response is used only for the original transaction id; the amounts come
            // from the receipt tender instead.
            TransactionResponse data = gson.fromJson(pinPadData.additionalInfo, TransactionResponse.class);
            if (data == null || data.packetData == null) {
                subscriber.onError(new PosFailThrowable(PosFail.fromString(R.string.n5_transaction_metadata_couldnt_be_parsed)));
                resetCurrentState();
                return;
            }
            if (Utilities.isEmptyText(data.packetData.transactionID)) {
                subscriber.onError(new PosFailThrowable(PosFail.fromMissingArgument("N5 transaction metadata doesn't have a transactionId")));
                resetCurrentState();
                return;
            }

            // The new tip and base both come from the receipt: tender 30.00 with a new tip of 6.00
            // sends base 24.00 and tip 6.00 against the original id.
            BigDecimal saleAmount;
            if (receiptTender.tipAmount == null)
                saleAmount = receiptTender.tenderAmount;
            else
                saleAmount = receiptTender.tenderAmount.subtract(receiptTender.tipAmount);

            Intent intent = getExadigmIntent(EXADIGM_TRANS_TYPE_TIPS_ADJUST, saleAmount, receiptTender.tipAmount, data.packetData.transactionID);
            if (intent != null) {
                final Activity activity = Application.getInstance().getCurrentActivity();
                activity.startActivityForResult(intent, RequestCodes.TIPS_ADJUST);
            } else {
                this.subscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(R.string.refund,
                        R.string.exadigm_activity_missing_cannot_handle_payment)));
                resetCurrentState();
            }
        });
    }

    @Override
    public void openConfiguration(BaseActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        // The fragment is built from the settings currently in memory.
        final BaseFragment fragment = N5PinPadConfigurationFragment.newInstance(this.settings);
        fragment.show(fm, fragment.getLogTag());
    }

    @Override
    public boolean isConfigurable() {
        return true;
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
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        // A settings result replaces the in-memory settings with the parsed JSON, persists it and
        // notifies listeners; a result other than RESULT_OK falls through and ends up returning
        // false.
        if (requestCode == RequestCodes.N5_SETTINGS) {
            if (resultCode == Activity.RESULT_OK) {
                String json = data.getStringExtra("EXTRA_N5_PIN_PAD_SETTINGS");
                this.settings = JsonUtils.fromJson(json, N5PinPadSettings.class);
                this.settings.save();
                NotificationCenter.getInstance().postNotification(NotificationCenter.SETTINGS_CHANGED, this);
                return true;
            }
        }

        // Each transaction request code passes a label that appears in the error messages; all
        // three paths return true.
        if (requestCode == RequestCodes.PAYMENT)
            return processExadigmResponse(resultCode, data, "Payment");
        if (requestCode == RequestCodes.REFUND)
            return processExadigmResponse(resultCode, data, "Refund");
        if (requestCode == RequestCodes.TIPS_ADJUST)
            return processExadigmResponse(resultCode, data, "Tips Adjustment");
        // False tells the caller that this request code is not handled here.
        return false;
    }

    @Override
    public HardwareDevice onUserSelect() {
        // Selection needs no setup, so the instance itself is the device.
        return this;
    }

    @Override
    public Single<Object> test(ThrowableMapper errorManager, HardwareRegister.DeviceType deviceType) {
        // Only checks that a request can be launched: it builds a 1.00 sale intent but never
        // starts it, and fails when no current activity or no handler exists.
        return Single.fromCallable(() -> {
            Intent intent = getExadigmIntent(EXADIGM_TRANS_TYPE_SALE, new BigDecimal(1.0d), null, null);
            if (intent == null)
                throw new PosFailThrowable(PosFail.fromDeviceError(R.string.payment, R.string.exadigm_activity_missing_cannot_handle_payment));

            return Utilities.ignoreToken;
        });
    }

    @Override
    public Single<Object> onEndShift()
    {
        // Ending a shift needs no work on this device.
        return Single.just(Utilities.ignoreToken);
    }

    @Override
    public boolean canAdjustTips() {
        return true;
    }

    @Override
    public boolean canRequestTips() {
        return false;
    }

    @Override
    public Single<BigDecimal> requestTips(List<DiscountCalculator> discounts)
    {
        // Tips cannot be requested here (canRequestTips is false), so the not-supported Single is
        // cast to the expected type.
        return RxHelper.notSupported().cast(BigDecimal.class);
    }

    @Override
    public Single<Object> warmUp() {
        // Nothing needs preparing, so this completes at once.
        return Single.just("");
    }

    //region Helpers
    private boolean runPreChecks(SingleSubscriber<? super PinPadLocalData> callerSubscriber) {
        // Only one request can be pending at a time; a second call fails with operation in
        // progress and leaves the stored subscriber in place.
        if (this.subscriber != null) {
            callerSubscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(R.string.payment,
                    R.string.operation_in_progress)));
            return false;
        }

        // The credentials are checked in a fixed order, so with several empty fields only the user
        // id message appears.
        if (Utilities.isEmptyText(this.settings.userId)) {
            callerSubscriber.onError(new PosFailThrowable(PosFail.fromString("User ID is empty. Please fill needed values in settings")));
            return false;
        }

        if (Utilities.isEmptyText(this.settings.password)) {
            callerSubscriber.onError(new PosFailThrowable(PosFail.fromString("Password is empty. Please fill needed values in settings")));
            return false;
        }

        if (Utilities.isEmptyText(this.settings.processor)) {
            callerSubscriber.onError(new PosFailThrowable(PosFail.fromString("Processor is empty. Please fill needed values in settings")));
            return false;
        }

        // The slot is claimed only once every check has passed; from here on the caller owns
        // releasing it on failure.
        this.subscriber = callerSubscriber;
        return true;
    }

    private Intent getExadigmIntent(String transType, BigDecimal amount, BigDecimal tipAmount, String transactionId) {
        // Amounts are cut to two decimals toward zero and written without exponent: 12.349 becomes
        // "12.34" and 1E+1 becomes "10.00".
        TransactionRequest.Payment paymentObj = new TransactionRequest.Payment(transType,
                amount.setScale(2, RoundingMode.DOWN).toPlainString());
        // Null for a sale; refunds and tip adjustments pass the original transaction id.
        paymentObj.transactionId = transactionId;
        // With no tip the tip field is left unset instead of being sent as zero.
        if (tipAmount != null)
            paymentObj.tipAmount = tipAmount.setScale(2, RoundingMode.DOWN).toPlainString();
        TransactionRequest request = new TransactionRequest(
                new TransactionRequest.Action(this.settings.userId, this.settings.password, this.settings.processor),
                paymentObj
        );

        // The intent names only an action, so any installed activity declaring that action can
        // receive it.
        Intent intent = new Intent();
        intent.setAction(EXADIGM_INTENT_ACTION_INTEGRATOR);
        String requestJson = JsonUtils.toJson(request);
        intent.putExtra(EXADIGM_BUNDLE_KEY_TRAN_REQUEST, requestJson);

        Activity activity = Application.getInstance().getCurrentActivity();
        // Returns null when no activity is in front or no installed activity handles the action;
        // each caller turns null into a device error.
        if (activity != null && intent.resolveActivity(activity.getPackageManager()) != null)
            return intent;
        return null;
    }

    private boolean processExadigmResponse(int resultCode, Intent intent, String transactionType) {
        // A local copy is kept because resetCurrentState clears the field before the method ends.
        SingleSubscriber<? super PinPadLocalData> callerSubscriber = this.subscriber;
        if (callerSubscriber == null) {
            // A transaction result arriving with no pending request is thrown to the caller of
            // onActivityResult instead of being ignored.
            throw new PosFailThrowable(PosFail.fromString("Saved subscriber became null. Who did that?"));
        }

        // A missing result intent is reported as an empty response and releases the slot.
        if (intent == null) {
            callerSubscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(transactionType, DeviceUtils.getString(R.string.received_empty_response))));
            resetCurrentState();
            return true;
        } else {
            String transData = intent.getStringExtra(EXADIGM_BUNDLE_KEY_TRANS_DATA);

            // Any result code other than RESULT_OK, such as a cancel, is reported as cancelled
            // together with the raw data.
            if (resultCode == Activity.RESULT_OK) {
                // A missing transdata extra parses to null and is reported below as a corrupted
                // response.
                TransactionResponse data = gson.fromJson(transData, TransactionResponse.class);
                if (data == null || data.packetData == null || data.packetData.hostMessage == null || data.packetData.hostMessage.isEmpty())
                    callerSubscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(transactionType,
                            "Received corrupted response.\nFull response=" + transData)));
                else {
                    // The response is trusted only if result code == OK and hostMessage says success.
                    // Throw an error in all other cases.
                    if (SUCCESS_PATTERN.matcher(data.packetData.hostMessage).find()) {
                        // The success check runs before the decline check, so a host message
                        // containing both words counts as success.
                        PinPadLocalData pinPadData = new PinPadLocalData();
                        // The stored amount is base plus tip, for example "20.00" and "5.00" give
                        // 25.00, which is the total that refunds later split again.
                        pinPadData.amount = new BigDecimal(data.packetData.baseAmount).add(new BigDecimal(data.packetData.tipAmount));
                        pinPadData.tipAmount = new BigDecimal(data.packetData.tipAmount);
                        pinPadData.authCode = data.packetData.authorizationCode;
                        // A missing reference number is stored as an empty string, never null.
                        pinPadData.referenceNumber = (data.packetData.referenceNumber != null) ? data.packetData.referenceNumber : "";
                        // The full response JSON is kept so refunds and tip adjustments can later
                        // read the transaction id from it.
                        pinPadData.additionalInfo = transData;
                        this.subscriber.onSuccess(pinPadData);
                    } else if (DECLINE_PATTERN.matcher(data.packetData.hostMessage).find())
                        callerSubscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(transactionType,
                                transactionType + " declined.\nHost message=" + data.packetData.hostMessage + "\nFull response=" + transData)));
                    else
                        callerSubscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(transactionType,
                                transactionType + " failed.\nHost message=" + data.packetData.hostMessage + "\nFull response=" + transData)));
                }
            } else
                callerSubscriber.onError(new PosFailThrowable(PosFail.fromDeviceError(transactionType,
                        transactionType + " cancelled.\nFull response=" + transData)));
        }
        // Every path that reaches here has already emitted exactly one result, so clearing the
        // slot lets the next request start.
        resetCurrentState();
        return true;
    }

    /**
     * Only releases the slot; it does not cancel anything running in the payment app.
     */
    private void resetCurrentState() {
        this.subscriber = null;
    }
    //endregion
}
