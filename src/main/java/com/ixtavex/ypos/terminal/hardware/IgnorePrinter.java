/*
 * A printer that outputs nothing. printLines and warmUp complete at once with
 * Utilities.ignoreToken, and the structured print methods forward to a PrintHelper that is given
 * this instance. A static initializer registers one instance with HardwareRegister as a kitchen
 * printer when the class loads. test builds sample text sized to the fixed 56-character line and
 * passes it to printLines. It then subscribes on a background looper and delivers the result on
 * the main thread. Device hooks report the printer as not configurable and not hidden, and
 * selecting it returns this same instance.
 */
package com.ixtavex.ypos.terminal.hardware;

import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReportToPrint;
import com.ixtavex.ypos.terminal.hardware.receipt.PrintHelper;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class IgnorePrinter implements ReceiptPrinter, KitchenReceiptPrinter {
    /**
     * Receipt, kitchen, delivery and report printing all go through this helper.
     */
    private PrintHelper delegate = new PrintHelper(this);
    /**
     * Bound to the looper of ThreadUtils.backgroundHandler(), which is read once when the field is
     * initialised.
     */
    private rx.Scheduler scheduler = rx.android.schedulers.AndroidSchedulers.from(ThreadUtils.backgroundHandler().getLooper());
    /**
     * Created lazily by transformer() and reused afterwards; its raw type lets one instance serve
     * every element type.
     */
    private rx.Single.Transformer cachedTransformer;

    static {
        // Runs once per class load, so registration happens only when IgnorePrinter is first used,
        // and it registers its own instance.
        HardwareRegister.registerKitchenPrinter(new IgnorePrinter());
    }

    /**
     * Ignores the mapper and succeeds immediately; the token only starts the test chain.
     */
    private rx.Single<Object> emptyResult(ThrowableMapper throwableMapper) {
        return rx.Single.just(Utilities.ignoreToken);
    }

    @Override
    public rx.Single<Object> test(ThrowableMapper throwableMapper, HardwareRegister.DeviceType deviceType) {
        // Chain: token, then sample lines, then printLines, then rescheduling. The casts around
        // flatMap are needed because printSamples returns a raw Single.
        return this.emptyResult(throwableMapper).map(o -> this.makeSamples(o)).flatMap((rx.functions.Func1) ((rx.functions.Func1<List, rx.Single>) list -> this.printSamples(throwableMapper, (List<String>)list))).compose(this.transformer());
    }

    /**
     * Samples are one long Latin-script paragraph, four Cyrillic lines for non-ASCII output, and
     * then a digit ruler and a dash rule, each exactly lineLength() characters long.
     */
    private List<String> makeSamples(Object o) {
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add("Lorem Ipsum is simply dummy text of the printing and typesetting industry. Lorem Ipsum has been the industry's standard dummy text ever since the 1500s, when an unknown printer took a galley of type and scrambled it to make a type specimen book. It has survived not only five centuries, but also the leap into electronic typesetting, remaining essentially unchanged. It was popularised in the 1960s with the release of Letraset sheets containing Lorem Ipsum passages, and more recently with desktop publishing software like Aldus PageMaker including versions of Lorem Ipsum.");
        arrayList.add("Мороз и солнце; день чудесный!");
        arrayList.add("Еще ты дремлешь, друг прелестный –");
        arrayList.add("Пора, красавица, проснись;");
        arrayList.add("Открой сомкнуты негой взоры");
        // toBlocking().first() returns at once because range is synchronous and collect emits a
        // single builder; at width 56 the ruler is 0123456789 five times, then 012345.
        arrayList.add(rx.Observable.range(0, this.lineLength()).collect((rx.functions.Func0<StringBuilder>) StringBuilder::new, (builder, n) -> IgnorePrinter.appendDigit(builder, n)).toBlocking().first().toString());
        arrayList.add(rx.Observable.range(0, this.lineLength()).collect((rx.functions.Func0<StringBuilder>) StringBuilder::new, (builder, n) -> IgnorePrinter.appendDash(builder, n)).toBlocking().first().toString());
        return arrayList;
    }

    /**
     * Appends only the last digit, so column 23 writes 3 and the pattern repeats every ten
     * columns.
     */
    private static void appendDigit(StringBuilder stringBuilder, Integer n) {
        stringBuilder.append(n % 10);
    }

    private static void appendDash(StringBuilder stringBuilder, Integer n) {
        stringBuilder.append("-");
    }

    private rx.Single printSamples(ThrowableMapper throwableMapper, List<String> list) {
        return this.printLines(list, throwableMapper, PrintMode.NORMAL);
    }

    @Override
    public rx.Single<Object> warmUp() {
        return rx.Single.just(Utilities.ignoreToken);
    }

    @Override
    public rx.Single<Object> printReceipt(ReceiptToPrint receiptToPrint, ThrowableMapper throwableMapper) {
        return this.delegate.printReceipt(receiptToPrint, throwableMapper);
    }

    @Override
    public rx.Single<Object> printKitchenReceipt(OrderToPrint orderToPrint, ThrowableMapper throwableMapper) {
        return this.delegate.printKitchenReceipt(orderToPrint, throwableMapper);
    }

    @Override
    public rx.Single<Object> printDeliveryReceipt(DeliveryReceiptToPrint deliveryReceiptToPrint, ThrowableMapper throwableMapper) {
        return this.delegate.printDeliveryReceipt(deliveryReceiptToPrint, throwableMapper);
    }

    @Override
    public rx.Single<Object> printXReport(ReportToPrint reportToPrint, ThrowableMapper throwableMapper) {
        return this.delegate.printXReport(reportToPrint, throwableMapper);
    }

    /**
     * Discards the lines, mapper and mode, and emits the token.
     */
    @Override
    public rx.Single<Object> printLines(List<String> list, ThrowableMapper throwableMapper, PrintMode printMode) {
        return rx.Single.just(Utilities.ignoreToken);
    }

    @Override
    public rx.Single<Object> printZReport(ReportToPrint reportToPrint, ThrowableMapper throwableMapper) {
        return this.delegate.printZReport(reportToPrint, throwableMapper);
    }

    /**
     * Unchecked cast of the cached raw transformer. It holds for any T because runOnScheduler only
     * reschedules the Single it receives and does not change the element type.
     */
    private <T> rx.Single.Transformer<T, T> transformer() {
        if (this.cachedTransformer == null) {
            this.cachedTransformer = o -> this.runOnScheduler(o);
        }
        return this.cachedTransformer;
    }

    /**
     * The argument must be an rx.Single. Anything else fails here with ClassCastException.
     */
    private Object runOnScheduler(Object o) {
        // subscribeOn moves subscription work to the background looper; observeOn delivers the
        // result on the Android main thread.
        return ((rx.Single) o).subscribeOn(this.scheduler).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    @Override
    public String getDisplayname() {
        return Application.getInstance().getString(R.string.ignore_printing);
    }

    @Override
    public int getLineLength(PrintMode printMode) {
        return this.lineLength();
    }

    /**
     * Also sets the length of both sample rulers in makeSamples.
     */
    private int lineLength() {
        return 56;
    }

    @Override
    public HardwareDevice tryLoad(String id, HardwareRegister.DeviceType deviceType) {
        // Returns null for every id and device type.
        return null;
    }

    @Override
    public String getId() {
        return "IGNORE_PRINTER";
    }

    @Override
    public boolean isConfigurable() {
        return false;
    }

    /**
     * Does nothing, in line with isConfigurable returning false.
     */
    @Override
    public void openConfiguration(BaseActivity baseActivity) {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Activity activity, Intent data) {
        return false;
    }

    @Override
    public String getPreferredKitchenLangCode() {
        return null;
    }

    @Override
    public boolean helperWillWorkOnNewThread() {
        return false;
    }

    @Override
    public boolean isHidden(ServerEndpoints.Endpoint endpoint) {
        return false;
    }

    @Override
    public HardwareDevice onUserSelect() {
        // Needs no setup on selection, so the instance itself is the device.
        return this;
    }
}
