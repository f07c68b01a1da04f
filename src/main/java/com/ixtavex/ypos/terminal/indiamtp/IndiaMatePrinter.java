/*
 * Drives a Mate receipt and kitchen printer through MateSdk and registers it with
 * HardwareRegister. Before writing, printLines and test go through tryInitializeAndConnect. On
 * first use that requests Bluetooth permissions, enables Bluetooth, and loads and applies
 * IndiaMateSettings, then connects unless MateSdk already reports a connection. Commands are then
 * written through MateSdk.getConnector(), while receipts and reports are handed to PrintHelper.
 * Writes run inside flatMapRetry, so failures reach the caller's ThrowableMapper, which decides
 * whether the write runs again. The initialized flag and currentSettings are shared by these
 * paths, and when the settings have loaded set, MateSdk.reset() is called after each successful
 * job.
 */
package com.ixtavex.ypos.terminal.indiamtp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.RequestCodes;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Single;
import rx.functions.Action0;

@SuppressWarnings("unused")
public class IndiaMatePrinter implements KitchenReceiptPrinter
{
    private static final String LOG_TAG = "IndiaMatePrinter";
    public static final byte[] NORMAL_TEXT = new byte[]{0x1B, 0x21, 0x00}; // normal text
    public static final byte[] BOLD_TEXT = new byte[]{0x1B, 0x21, 0x08};  // Bold, normal text
    public static final byte[] NORMAL_LEFT_TEXT = new byte[]{0x1B, 0x61, 0x00};  // normal Left  text
    public static final byte[] NORMAL_CENTER_TEXT = new byte[]{0x1B, 0x61, 0x01};  // normal center  text
    public static final byte[] NORMAL_RIGHT_TEXT = new byte[]{0x1B, 0x61, 0x02};  // normal right  text
    public static final byte[] DOUBLE_HEIGHT_TEXT = new byte[]{0x1B, 0x21, 0x10}; // double height text
    public static final byte[] DOUBLE_HEIGHT_BOLD_TEXT = new byte[]{0x1B, 0x21, 0x18}; // Bold and double height
    public static final byte[] DOUBLE_WIDTH_TEXT = new byte[]{0x1B, 0x21, 0x20}; // double width text
    public static final byte[] BOLD_DOUBLE_WIDTH_TEXT = new byte[]{0x1B, 0x21, 0x20}; // double width (no bold bit set)
    public static final byte[] DOUBLE_WIDTH_HEIGHT_TEXT = new byte[]{0x1B, 0x21, 0x30}; // double width and height text
    public static final byte[] BOLD_DOUBLE_WIDTH_HEIGHT_TEXT = new byte[]{0x1B, 0x21, 0x30}; // double width and height (no bold bit set)

    /**
     * Loading the class registers one instance as both the receipt printer and the kitchen printer.
     * Instances built later by the constructor are not registered.
     */
    static
    {
        IndiaMatePrinter printer = new IndiaMatePrinter();
        HardwareRegister.registerPrinter(printer);
        HardwareRegister.registerKitchenPrinter(printer);
    }

    /**
     * The helper is built with this printer. The receipt, kitchen, delivery and report methods
     * hand their work to it, and its scheduler and scheduler transformer are reused by the Rx
     * chains in this class.
     */
    private final PrintHelper helper = new PrintHelper(this);
    /**
     * Set to true only at the end of initDevice, after permissions, Bluetooth and doInit have all
     * succeeded. Nothing in this class sets it back to false, so later connections skip that
     * setup.
     */
    private boolean initialized;
    /**
     * Filled by doInit or by a settings result in onActivityResult. The success steps of test and
     * printLines read its loaded flag, and by then either initDevice has run doInit or
     * initialization had already happened.
     */
    private IndiaMateSettings currentSettings;

    public IndiaMatePrinter()
    {
    }

    @Override
    public void openConfiguration(BaseActivity activity)
    {
        BaseActivity currentActivity = Application.getInstance().getCurrentActivity();
        if (currentActivity != null)
        {
            Intent i = new Intent(currentActivity, IndiaMateSettingsActivity.class);
            currentActivity.startActivityForResult(i, RequestCodes.INDIA_MATE_SETTINGS);
        } else
        {
            AppLogger.logException(new PosLogicException("currentActivity is null"));
        }
    }

    @Override
    public String getId()
    {
        return "INDIA_MATE_PRINTER";
    }

    @Override
    public String getDisplayname()
    {
        return "Mate";
    }

    @Override
    public String getPreferredKitchenLangCode()
    {
        return null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data)
    {
        // Acts only on OK results for the two request codes this printer starts. A cancelled
        // result, or any other code, returns false and changes nothing.
        if (requestCode == RequestCodes.INDIA_MATE_PRINTER && resultCode == Activity.RESULT_OK)
        {
            MateSdk.handleRequestResult();
            return true;
        } else if (requestCode == RequestCodes.INDIA_MATE_SETTINGS && resultCode == Activity.RESULT_OK)
        {
            // The chosen settings arrive as JSON in an intent extra. They are persisted and
            // applied to MateSdk before the code decides whether to connect.
            currentSettings = JsonUtils.fromJson(data.getStringExtra(IndiaMateSettingsActivity.SETTINGS_EXTRA), IndiaMateSettings.class);
            currentSettings.save();
            MateSdk.configure(currentSettings);

            // With loaded set, the current connection is reset in the background. Otherwise warmUp
            // connects right away, and its result is only looked at to log an error.
            if (currentSettings.loaded)
            {
                performDisconnect();
            } else
            {
                warmUp().subscribe(
                        o -> {
                        },
                        AppLogger::logException);
            }

            return true;
        } else
        {
            return false;
        }
    }

    @Override
    public HardwareDevice tryLoad(String id, HardwareRegister.DeviceType deviceType)
    {
        // Returns null for every id and device type.
        return null;
    }

    @Override
    public Single<Object> test(ThrowableMapper errorMapper, HardwareRegister.DeviceType deviceType)
    {
        // Connects first, then prints one line in each text style, followed by rows of dots sized
        // from the configured line length so the printout shows where lines wrap. With a width of
        // 32 the dot rows hold 32, 32 in bold, 16, 16 and finally 64, twice the width. An odd
        // width rounds the half down, so 33 gives 16.
        return tryInitializeAndConnect(errorMapper)
                .doOnSuccess(o -> {
                            MateCommandWriter commandWriter = MateSdk.getConnector();
                            commandWriter.writeBytes(NORMAL_TEXT);
                            commandWriter.writeText("This is normal text", "GBK");
                            commandWriter.writeBytes(BOLD_TEXT);
                            commandWriter.writeText("This is normal bold text", "GBK");
                            commandWriter.writeBytes(DOUBLE_WIDTH_TEXT);
                            commandWriter.writeText("This is double width text", "GBK");
                            commandWriter.writeBytes(DOUBLE_HEIGHT_TEXT);
                            commandWriter.writeText("This is double height text", "GBK");
                            commandWriter.writeBytes(NORMAL_CENTER_TEXT);
                            commandWriter.writeText("This is center align text", "GBK");
                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText("Hello Alex!", "GBK");
                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText(".", "GBK");
                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);

                            int width = MateSdk.getSettings().type.lineLengthInCharacters;
                            commandWriter.writeText("Test width " + width, "GBK");
                            String dots = "";
                            for (int i = 0; i < width; ++i)
                            {
                                dots += ".";
                            }
                            commandWriter.writeText(dots, "GBK");

                            commandWriter.writeBytes(BOLD_TEXT);
                            commandWriter.writeText("Test width BOLD " + width, "GBK");
                            commandWriter.writeText(dots, "GBK");

                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            int halfWidth = width / 2;
                            commandWriter.writeText("Test width " + halfWidth, "GBK");
                            String dotsFragment = "";
                            for (int i = 0; i < halfWidth; ++i)
                            {
                                dotsFragment += ".";
                            }
                            commandWriter.writeText(dotsFragment, "GBK");

                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText("Test width " + halfWidth, "GBK");
                            dotsFragment = "";
                            for (int i = 0; i < halfWidth; ++i)
                            {
                                dotsFragment += ".";
                            }
                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText(dotsFragment, "GBK");

                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);

                            width = width * 2;
                            commandWriter.writeText("Test width " + width, "GBK");
                            dots = "";
                            for (int i = 0; i < width; ++i)
                            {
                                dots += ".";
                            }
                            commandWriter.writeText(dots, "GBK");


                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText("Test with send font", "GBK");

                            // Twelve numbered lines with the alignment command sent before each,
                            // then twelve without it, so the printout shows both cases one after
                            // the other.
                            for (int i = 0; i < 12; ++i)
                            {
                                commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                                commandWriter.writeText("- " + i, "GBK");
                            }

                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText("Test without send font", "GBK");

                            for (int i = 0; i < 12; ++i)
                            {
                                commandWriter.writeText("- " + i, "GBK");
                            }

                            commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                            commandWriter.writeText("Test Multiline\nSecond Line\nThird line\n" +
                                    "Just long line " +
                                    "lorem ipsumLorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam\n" +
                                    "And another line!", "GBK");
                        }
                )
                .doOnSuccess(
                        o ->
                        {
                            // This second success step runs after the whole sample has been
                            // written. With loaded set, the SDK is reset, which is the same call
                            // performDisconnect makes.
                            if (currentSettings.loaded)
                            {
                                MateSdk.reset();
                            }
                        })
                .compose(helper.getSchedulerTransformer());
    }

    @Override
    public Single<Object> warmUp()
    {
        // Connects eagerly only when the saved settings do not have loaded set; otherwise it
        // succeeds at once with ignoreToken. Observable::error as the mapper turns each failure
        // straight back into an error, so warmUp never retries.
        boolean settingsNotSet = !IndiaMateSettings.load().loaded;
        return settingsNotSet
                ? tryInitializeAndConnect(Observable::error)
                .compose(helper.getSchedulerTransformer())
                : Single.just(Utilities.ignoreToken);
    }

    public String getDebugInfo()
    {
        return MateSdk.describeState();
    }

    @Override
    public Single<Object> printReceipt(ReceiptToPrint receiptToPrint, ThrowableMapper errorMapper)
    {
        // Receipt, kitchen, delivery and X/Z report printing are passed to helper unchanged,
        // together with the caller's errorMapper.
        return helper.printReceipt(receiptToPrint, errorMapper);
    }

    @Override
    public Single<Object> printKitchenReceipt(OrderToPrint orderToPrint, ThrowableMapper errorMapper)
    {
        return helper.printKitchenReceipt(orderToPrint, errorMapper);
    }

    @Override
    public Single<Object> printDeliveryReceipt(DeliveryReceiptToPrint receiptToPrint, ThrowableMapper errorMapper)
    {
        return helper.printDeliveryReceipt(receiptToPrint, errorMapper);
    }

    @Override
    public Single<Object> printXReport(ReportToPrint report, ThrowableMapper errorMapper)
    {
        return helper.printXReport(report, errorMapper);
    }

    @Override
    public Single<Object> printLines(List<String> lines, ThrowableMapper errorMapper, PrintMode printMode)
    {
        // Connects first, then writes every line inside one flatMapRetry block. A failure, and any
        // retry the mapper allows, therefore repeats the whole block rather than a single line.
        // The printMode argument has no effect here.
        return tryInitializeAndConnect(errorMapper)
                .flatMap(
                        aVoid ->
                        {
                            return flatMapRetry(() ->
                                    {
                                        MateCommandWriter commandWriter = MateSdk.getConnector();
                                        commandWriter.writeBytes(NORMAL_LEFT_TEXT);
                                        // An empty list still sends the alignment command and the
                                        // six feed lines.
                                        for (int i = 0; i < lines.size(); i++)
                                        {
                                            commandWriter.writeText(lines.get(i), "GBK");
                                        }

                                        // trailing blank lines to feed the paper
                                        for (int i = 0; i < 6; ++i)
                                        {
                                            commandWriter.writeText(" ", "GBK");
                                        }

                                    }, errorMapper,
                                    "PrintLines"
                            );
                        })
                .doOnSuccess(
                        o ->
                        {
                            // Runs only after all writes succeed. With loaded set, the SDK is
                            // reset, the same call performDisconnect makes, so no connection is
                            // kept after the job.
                            if (currentSettings.loaded)
                            {
                                MateSdk.reset();
                            }
                        })
                .compose(helper.getSchedulerTransformer());
    }

    @Override
    public Single<Object> printZReport(ReportToPrint reportToPrint, ThrowableMapper errorMapper)
    {
        return helper.printZReport(reportToPrint, errorMapper);
    }

    @Override
    public boolean helperWillWorkOnNewThread()
    {
        return false;
    }

    @Override
    public boolean isConfigurable()
    {
        return true;
    }

    private Single<Object> composeRetry(Action0 action, Single<Object> deviceInitAndConnect,
                                            ThrowableMapper errorMapper, String commandName)
    {
        // Passes selfProbation as true to the five-argument form.
        return composeRetry(action, deviceInitAndConnect, errorMapper, true, commandName);
    }

    private Single<Object> composeRetry(Action0 action, Single<Object> deviceInitAndConnect,
                                            ThrowableMapper errorMapper, boolean selfProbation, String commandName)
    {
        // The action runs only after deviceInitAndConnect succeeds; a failure there skips the
        // action and is passed on unchanged.
        return deviceInitAndConnect.flatMap(
                aVoid -> flatMapRetry(action, errorMapper, commandName, selfProbation)
        );
    }

    private Single<Object> flatMapRetry(Action0 action, ThrowableMapper errorMapper, String commandName)
    {
        // Same as the four-argument form with selfProbation set to true.
        return flatMapRetry(action, errorMapper, commandName, true);
    }

    /**
     * Runs action inside an inner Single. ignoreToken is emitted only after action returns,
     * and an exception thrown by action goes to handleErrors. The outcome, whether a value or an
     * error, is passed on to the outer subscriber.
     */
    private Single<Object> flatMapRetry(Action0 action, ThrowableMapper errorMapper, String commandName, boolean selfProbation)
    {
        return Single.create(
                subscriber ->
                {
                    // The inner Single is what handleErrors resubscribes, so each retry calls
                    // action again from the start.
                    Single
                            .create(
                                    (Single.OnSubscribe<Object>) command ->
                                    {
                                        action.call();
                                        command.onSuccess(Utilities.ignoreToken);
                                    }
                            )
                            .delay(1, TimeUnit.MILLISECONDS, helper.scheduler)
                            .compose(handleErrors(errorMapper))
                            .subscribe(
                                    finalResponse -> subscriber.onSuccess(finalResponse),
                                    error -> subscriber.onError(error)
                            );
                }
        );
    }

    private Single.Transformer<Object, Object> handleErrors(ThrowableMapper errorMapper)
    {
        // Each failure is logged and given to errorMapper. The first item the mapper emits
        // resubscribes the source, which reruns the action, while an error from the mapper ends
        // the chain with that error. For example, Observable::error ends the chain on the first
        // failure.
        return source -> source.retryWhen(
                errors -> errors.flatMap(
                        error ->
                        {
                            AppLogger.logDebug(LOG_TAG, " handleErrors " + error);
                            return errorMapper.call(error).take(1).observeOn(helper.scheduler);
                        }));
    }

    private Single<Object> tryInitializeAndConnect(ThrowableMapper errorMapper)
    {
        // The 42-second timeout sits before retryWhen, so each attempt gets its own limit. When
        // the limit runs out, the attempt fails with UNABLE_CONNECT_TO_DEVICE, which errorMapper
        // sees like any other failure and may retry.
        return ensureInitializedAndConnected()
                .timeout(
                        42L,
                        TimeUnit.SECONDS, Single.error(new PosFailThrowable(PosFailType.UNABLE_CONNECT_TO_DEVICE)))
                .retryWhen(
                        errors ->
                                errors.flatMap(
                                        error ->
                                                errorMapper.call(error).take(1).observeOn(helper.scheduler)));
    }

    /**
     * MateSdk is asked at subscription, not when this Single is created.
     */
    protected Single<Boolean> isConnected()
    {
        return Single.create(
                subscriber ->
                {
                    subscriber.onSuccess(MateSdk.isConnected());
                });
    }

    public Single<?> initDevice()
    {
        if (!initialized)
        {
            Application app = Application.getInstance();

            // Bluetooth permissions are requested first, and only the first answer is used. A
            // refusal throws a PosFailThrowable in doOnSuccess, which becomes the Single's error
            // before Bluetooth is enabled.
            return app.getPermissionHelper()
                    .requestPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
                    .observeOn(helper.scheduler)
                    .take(1)
                    .toSingle()
                    .doOnSuccess(
                            isGranted ->
                            {
                                if (!isGranted)
                                {
                                    PosFail fail = PosFail.fromString(
                                            app.getString(R.string.bluetooth_permissions_not_granted));
                                    throw new PosFailThrowable(fail);
                                }
                            }
                    )
                    .flatMap(b -> helper.enableBluetooth())
                    .doOnSuccess(o ->
                    {
                        // initialized is set only after doInit returns. Incomplete settings
                        // therefore leave it false, and the next attempt runs the whole sequence
                        // again, including the permission request.
                        doInit();
                        initialized = true;
                    })
                    ;
        } else
        {
            // When already initialized, it emits ignoreToken without asking for permissions or
            // touching Bluetooth.
            return Single.just(Utilities.ignoreToken);
        }
    }

    private void doInit()
    {
        // Reads the saved settings. Incomplete ones fail with a not-configured printer error
        // before MateSdk is configured.
        currentSettings = IndiaMateSettings.load();
        if (currentSettings.isIncomplete())
        {
            PosFail hardwareNotConfigured = PosFail.fromHardwareIsNotConfigured(HardwareRegister.DeviceType.PRINTER);
            throw new PosFailThrowable(hardwareNotConfigured);
        }

        MateSdk.configure(currentSettings);
    }

    private Single<Object> ensureInitializedAndConnected()
    {
        // The initialized check happens when this chain is built. If it was false, initDevice is
        // called inside flatMap at each subscription and checks the flag again, so a retried chain
        // skips setup once setup has succeeded.
        Single<Object> result = Single.just(new Object());

        if (!initialized)
        {
            result = result
                    .flatMap(b -> initDevice());
        }

        return result
                .flatMap(b -> isConnected())
                .flatMap(
                        isAlreadyConnected ->
                        {
                            // Connects only when MateSdk reports no connection; either way,
                            // success ends the chain with a value.
                            if (isAlreadyConnected)
                            {
                                return Single.just(Utilities.ignoreToken);
                            } else
                            {
                                return this.connect();
                            }
                        });
    }

    /**
     * Throws at call time, not through the Single, when init has not run.
     * ensureInitializedAndConnected places initDevice ahead of this call.
     */
    private Single<?> connect()
    {
        // When reached from ensureInitializedAndConnected, this throw happens inside a flatMap
        // function, where RxJava turns it into an error of that chain.
        if (!initialized)
        {
            RuntimeException exception = new PosFailThrowable(PosFail.fromString("InitDevice first."));
            throw exception;
        }

        return doConnect();
    }

    private Single<?> doConnect()
    {
        // Bluetooth is enabled again before MateSdk.connect(). The value connect() emits is
        // ignored; MateSdk.isConnected() is checked afterwards, and the step fails with a
        // PosLogicException when it is false.
        return helper.enableBluetooth()
                .flatMap(b -> MateSdk.connect())
                .doOnSuccess(isConnected ->
                {
                    if (!MateSdk.isConnected())
                    {
                        throw new PosLogicException("Failed to connect Mate printer");
                    }
                });
    }

    private RuntimeException getDeviceUnavailableThrowable(String baseMessage)
    {
        // The message is built from the base text, the string form of MateSdk's current settings
        // and its connection state, read at the time of the call.
        String message = baseMessage +
                ":  macAddress " + MateSdk.getSettings() +
                " isConnected " + MateSdk.isConnected();

        PosFail deviceNotConnected = PosFail.fromString(message);
        return new PosFailThrowable(deviceNotConnected);
    }

    @Override
    public int getLineLength(PrintMode printMode)
    {
        // printMode has no effect here. The width comes from the settings MateSdk holds, and when
        // none are configured a not-configured error is thrown instead of a default being
        // returned.
        IndiaMateSettings currentPrinter = MateSdk.getSettings();
        if (currentPrinter == null)
        {
            throw new PosFailThrowable(PosFail.fromType(PosFailType.HARDWARE_IS_NOT_CONFIGURED));
        } else
        {
            return currentPrinter.type.lineLengthInCharacters;
        }
    }

    private void performDisconnect()
    {
        // The reset runs through helper's scheduler transformer, and only an error is logged. The
        // caller does not wait for it, so a print started right after may still see the old
        // connection.
        Single.just(Utilities.ignoreToken)
                .doOnSuccess(o -> MateSdk.reset())
                .compose(helper.getSchedulerTransformer())
                .subscribe(
                        o -> {
                        },
                        AppLogger::logException);
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint)
    {
        return false;
    }

    @Override
    public HardwareDevice onUserSelect()
    {
        // Selecting the printer returns this same instance, with no further setup.
        return this;
    }
}
