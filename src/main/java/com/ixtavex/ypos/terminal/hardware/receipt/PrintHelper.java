/*
 * Wraps a KitchenReceiptPrinter so it can act as a ReceiptPrinter. It forwards identity,
 * configuration, test and warm-up calls to the wrapped device. Each print method first formats its
 * model into text lines, using the device's line length for the print mode. It then hands those
 * lines to the device's printLines. The formatting and printing run on a dedicated handler thread
 * or on the default scheduler, and results are delivered on the Android main thread. The class can
 * also switch Bluetooth on and wait for the state change, and it can render text lines into a
 * bitmap.
 */
package com.ixtavex.ypos.terminal.hardware.receipt;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.common.text.TypefaceCache;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.errors.PosLogicException;
import com.ixtavex.ypos.terminal.hardware.HardwareDevice;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.KitchenReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Single;
import rx.SingleSubscriber;

public class PrintHelper implements ReceiptPrinter {

    /**
     * Every call except onUserSelect, isHidden and tryLoad is answered by this wrapped device.
     */
    private final KitchenReceiptPrinter device;

    /**
     * Chosen once in the constructor and read by applySchedulers as the thread where print chains
     * are subscribed.
     */
    public Scheduler scheduler;

    /**
     * Shared by all instances so each new handler thread gets its own name suffix, such as
     * PRINT_H_0 and then PRINT_H_1.
     */
    private static int threadCount;

    public PrintHelper(KitchenReceiptPrinter device) {
        this.device = device;

        // attach own scheduler if asked for it
        if (device.helperWillWorkOnNewThread())
            scheduler = rx.android.schedulers.AndroidSchedulers.from(ThreadUtils.newHandlerThread("PRINT_H_" + threadCount++).getLooper());
        else
            scheduler = ThreadUtils.defaultScheduler();
    }

    /**
     * Built lazily and kept as a raw type, so one instance serves getSchedulerTransformer for any
     * element type T.
     */
    private Single.Transformer schedulerTransformer;

    /**
     * The unchecked cast is harmless because applySchedulers only changes threads and never
     * changes the emitted value.
     */
    public <T> Single.Transformer<T, T> getSchedulerTransformer() {
        if (schedulerTransformer == null) {
            schedulerTransformer = observable -> applySchedulers(observable);
        }
        return (Single.Transformer<T, T>) schedulerTransformer;
    }

    /**
     * subscribeOn moves the work done at subscription onto the scheduler, which covers the
     * formatting and the device call. observeOn then delivers the result or error on the main
     * thread.
     */
    private Object applySchedulers(Object observable) {
        return ((Single) observable)
                .subscribeOn(scheduler)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Succeeds with Utilities.ignoreToken once Bluetooth is on, and errors if no ON or OFF state
     * arrives within 42 seconds. The receiver is unregistered on success, error, timeout or
     * unsubscribe. Calling unregister more than once is harmless because of the null check in
     * unregister.
     */
    public Single<Object> enableBluetooth() {
        BluetoothStateReceiver br = new BluetoothStateReceiver();
        return Single.create((Single.OnSubscribe<Object>) subscriber -> requestBluetoothEnable(br, subscriber))
                .timeout(42, TimeUnit.SECONDS)
                .doAfterTerminate((rx.functions.Action0) br::unregister)
                .doOnUnsubscribe((rx.functions.Action0) br::unregister);
    }

    /**
     * Holds the subscriber only while it is registered, so a null subscriber means it is not
     * listening.
     */
    private static class BluetoothStateReceiver extends BroadcastReceiver {

        private SingleSubscriber<Object> subscriber;

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast that arrives after unregistering is ignored instead of signalling a
            // subscriber a second time.
            if (subscriber == null) return;
            // When the extra is missing, the default of STATE_TURNING_ON matches neither branch,
            // so the receiver keeps waiting. Intermediate states such as turning off are also
            // ignored.
            final int action = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_ON);
            if (action == BluetoothAdapter.STATE_OFF) {
                subscriber.onError(new PosLogicException("Failed attempt to turn on Bluetooth"));
                // Unregistering right after signalling ends the listening, so a later state change
                // cannot reach a finished subscriber.
                unregister();
                AppLogger.logDebug("BluetoothChangeReceiver", "Bluetooth off");
            } else if (action == BluetoothAdapter.STATE_ON) {
                subscriber.onSuccess(Utilities.ignoreToken);
                unregister();
                AppLogger.logDebug("BluetoothChangeReceiver", "Bluetooth on");
            }
        }

        public void unregister() {
            if (subscriber == null) return;
            // Clearing the field before unregistering makes repeated calls from onReceive,
            // doAfterTerminate and doOnUnsubscribe unregister only once.
            subscriber = null;
            Application.getInstance().unregisterReceiver(this);
        }

        public void register(SingleSubscriber<Object> subscriber) {
            this.subscriber = subscriber;
            // Registered on the application context, and unregister uses the same context.
            Application.getInstance().registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    // emits once Bluetooth is on, waiting for the state change if it has to be turned on first
    private static void requestBluetoothEnable(BluetoothStateReceiver br, SingleSubscriber subscriber) {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null)
            throw new PosFailThrowable(PosFailType.BLUETOOTH_NOT_AVAILABLE);
        if (ba.isEnabled()) {
            subscriber.onSuccess(Utilities.ignoreToken);
            return;
        }
        // A true result only means the switch-on request was accepted. Success or failure is
        // reported later through the receiver's ACTION_STATE_CHANGED broadcasts.
        if (ba.enable()) {
            br.register(subscriber);
        } else
            subscriber.onError(new PosLogicException("Unable to turn on bluetooth"));
    }

    @Override
    public String getId() {
        return device.getId();
    }

    @Override
    public String getDisplayname() {
        return device.getDisplayname();
    }

    /**
     * Selecting this helper yields the helper itself, so callers keep the scheduling wrapper
     * around the device.
     */
    @Override
    public HardwareDevice onUserSelect() {
        return this;
    }

    @Override
    public void openConfiguration(BaseActivity ctx) {
        device.openConfiguration(ctx);
    }

    @Override
    public boolean onActivityResult(
            int requestCode,
            int resultCode,
            Activity ctx,
            Intent data) {
        return device.onActivityResult(requestCode, resultCode, ctx, data);
    }

    @Override
    public boolean isConfigurable() {
        return device.isConfigurable();
    }

    /**
     * Always visible, whatever the endpoint.
     */
    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        return false;
    }

    /**
     * The helper never loads a device from a string; it always returns null.
     */
    @Override
    public HardwareDevice tryLoad(String s, HardwareRegister.DeviceType deviceType) {
        return null;
    }

    @Override
    public Single<Object> test(ThrowableMapper errorMapper, HardwareRegister.DeviceType purpose) {
        return device.test(errorMapper, purpose);
    }

    @Override
    public Single<Object> warmUp() {
        return device.warmUp();
    }

    /**
     * Nothing runs until the result is subscribed to. On subscription, renderReceipt emits the
     * formatted lines and flatMap passes them to printLines. Because of the transformer, both
     * steps run on the scheduler and the device's result arrives on the main thread.
     */
    @Override
    public Single<Object> printReceipt(final ReceiptToPrint receipt, final ThrowableMapper errorMapper) {
        return Single
                .create((Single.OnSubscribe<Object>) subscriber -> renderReceipt(receipt, subscriber))
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<List, Single>) lines -> printReceiptLines(errorMapper, lines)))
                .compose(getSchedulerTransformer());
    }

    private void renderReceipt(ReceiptToPrint receipt, SingleSubscriber subscriber) {
        // Formats with the NORMAL line length, so each line fits the device's normal character
        // width.
        List<String> lines = ReceiptFormatter.formatReceipt(receipt, device.getLineLength(PrintMode.NORMAL));
        subscriber.onSuccess(lines);
    }

    private Single printReceiptLines(ThrowableMapper errorMapper, List lines) {
        return printLines(lines, errorMapper, PrintMode.NORMAL);
    }

    @Override
    public Single<Object> printKitchenReceipt(final OrderToPrint order, final ThrowableMapper errorMapper) {
        return Single
                .create((Single.OnSubscribe<Object>) subscriber -> renderKitchenOrder(order, subscriber))
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<List, Single>) lines -> printKitchenLines(errorMapper, lines)))
                .compose(getSchedulerTransformer());
    }

    private void renderKitchenOrder(OrderToPrint order, SingleSubscriber subscriber) {
        // Kitchen orders use the KITCHEN line length and the language code the device prefers,
        // unlike the other print paths.
        List<String> lines = ReceiptFormatter.formatOrder(order, device.getLineLength(PrintMode.KITCHEN), device.getPreferredKitchenLangCode());
        subscriber.onSuccess(lines);
    }

    private Single printKitchenLines(ThrowableMapper errorMapper, List lines) {
        return printLines(lines, errorMapper, PrintMode.KITCHEN);
    }

    @Override
    public Single<Object> printDeliveryReceipt(final DeliveryReceiptToPrint receipt, final ThrowableMapper errorMapper) {
        return Single
                .create((Single.OnSubscribe<Object>) subscriber -> renderDeliveryReceipt(receipt, subscriber))
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<List, Single>) lines -> printDeliveryLines(errorMapper, lines)))
                .compose(getSchedulerTransformer());
    }

    private void renderDeliveryReceipt(DeliveryReceiptToPrint receipt, SingleSubscriber subscriber) {
        // Delivery receipts share the NORMAL width and the NORMAL print mode with customer
        // receipts.
        List<String> lines = ReceiptFormatter.formatDeliveryReceipt(receipt, device.getLineLength(PrintMode.NORMAL));
        subscriber.onSuccess(lines);
    }

    private Single printDeliveryLines(ThrowableMapper errorMapper, List lines) {
        return printLines(lines, errorMapper, PrintMode.NORMAL);
    }

    @Override
    public Single<Object> printXReport(final ReportToPrint report, final ThrowableMapper errorMapper) {
        return Single
                .create((Single.OnSubscribe<Object>) subscriber -> renderXReport(report, subscriber))
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<List, Single>) lines -> printXReportLines(errorMapper, lines)))
                .compose(getSchedulerTransformer());
    }

    private void renderXReport(ReportToPrint report, SingleSubscriber subscriber) {
        // X reports go through formatReport.
        List<String> lines = ReportFormatter.formatReport(report, device.getLineLength(PrintMode.NORMAL));
        subscriber.onSuccess(lines);
    }

    private Single printXReportLines(ThrowableMapper errorMapper, List lines) {
        return printLines(lines, errorMapper, PrintMode.NORMAL);
    }

    /**
     * Returns the device's Single unchanged. A direct call does not get the scheduler transformer;
     * the print methods reach this method inside their flatMap, so they inherit subscribeOn.
     */
    @Override
    public Single<Object> printLines(List<String> lines, ThrowableMapper errorMapper, PrintMode printMode) {
        return device.printLines(lines, errorMapper, printMode);
    }


    @Override
    public Single<Object> printZReport(final ReportToPrint report, final ThrowableMapper errorMapper) {
        return Single
                .create((Single.OnSubscribe<Object>) subscriber -> renderZReport(report, subscriber))
                .flatMap((rx.functions.Func1) ((rx.functions.Func1<List, Single>) lines -> printZReportLines(errorMapper, lines)))
                .compose(getSchedulerTransformer());
    }

    private void renderZReport(ReportToPrint report, SingleSubscriber subscriber) {
        // Z reports use formatReportCopy instead of the formatReport used for X reports, and both
        // are printed in NORMAL mode.
        List<String> lines = ReportFormatter.formatReportCopy(report, device.getLineLength(PrintMode.NORMAL));
        subscriber.onSuccess(lines);
    }

    private Single printZReportLines(ThrowableMapper errorMapper, List lines) {
        return printLines(lines, errorMapper, PrintMode.NORMAL);
    }

    @Override
    public int getLineLength(PrintMode printMode) {
        return device.getLineLength(printMode);
    }

    /**
     * Changes the caller's textPaint: anti-aliasing is turned on, the colour is set to black and
     * the typeface to bold monospace. Lines are joined with newlines, and any line wider than
     * width wraps inside the StaticLayout. The bitmap height is the height of the laid-out text.
     */
    public Bitmap renderBitmap(List<String> lines, int width, TextPaint textPaint, boolean border) {
        Bitmap b;
        Paint bkg = new Paint();

        long now = SystemClock.elapsedRealtime();

        bkg.setColor(Color.WHITE);
        bkg.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTypeface(TypefaceCache.getTypeface(Application.getInstance(), "monospace", Typeface.BOLD));

        String text = TextUtils.join("\n", lines);
        StaticLayout sl = new StaticLayout(text, textPaint, width,
                Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        int height = sl.getHeight();
        b = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // A newly created ARGB_8888 bitmap starts transparent, so it is filled white before the
        // text is drawn.
        c.drawPaint(bkg);
        sl.draw(c);

        if (border) {
            Paint p = new Paint();
            p.setStyle(Paint.Style.STROKE);
            p.setColor(Color.BLACK);
            // The right and bottom edges are drawn at width - 1 and height - 1 so the one-pixel
            // stroke stays inside the bitmap.
            c.drawRect(0, 0, width - 1, height - 1, p);
        }

        now = SystemClock.elapsedRealtime() - now;
        AppLogger.logDebug("PrinterInternalHelper", "bitmap print getBitmap time: " + now);

        return b;
    }
}
