/*
 * Every print path looks up its device in HardwareRegister at the moment of the call. Methods that
 * return a Single give back Single.just(Utilities.ignoreToken) when there is nothing to print, and
 * do no work until subscribed. The void methods subscribe themselves and only log errors. Receipts
 * are built from server data: the order's last receipt, joined with its store through zipWith.
 * Every device call gets a retry handler from HardwareManager. printMode belongs to one instance,
 * while the weighing flag hardwareRunning is static and shared.
 */
package com.ixtavex.ypos.terminal.core;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.misc.DialogHost;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.misc.ThrowableMapper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Formatter;
import com.ixtavex.ypos.terminal.common.util.IntentHelper;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.models.MenuCategoriesSalesDetails;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.PinPadData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt.ReceiptTender;
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersDetails;
import com.ixtavex.ypos.terminal.core.models.SalesByCategoryWithModifiersReport;
import com.ixtavex.ypos.terminal.core.models.SalesByMenuItemReport;
import com.ixtavex.ypos.terminal.core.models.Terminal;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.hardware.CashDrawer;
import com.ixtavex.ypos.terminal.hardware.FiscalPrinter;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.ScalesDevice;
import com.ixtavex.ypos.terminal.hardware.models.DeliveryReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptModel;
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrint;
import com.ixtavex.ypos.terminal.hardware.models.ReceiptToPrintBlank;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import rx.Single;

/**
 * The session's printing: order receipts and tickets, shift reports and the cash drawer, through
 * the registered printer; and the retry handlers and error dialogs of device operations.
 */
public class PrintManager {

    /** What a payment receipt prints with. */
    public static class PrintOptions {
        public boolean isImmediateCompletion;
        /**
         * The payment's own tenders, which withPaymentTenders adds to the receipt fetched from the
         * server. A null Ref or a null value leaves that receipt unchanged.
         */
        public Ref<List<ReceiptTender>> tenders;
        public BaseResponse response;
        /**
         * Only its changeAmount is read here. It is added to the receipt's change.
         */
        public OrderPresenterState orderPresenterState;
        /**
         * Used only by the fiscal receipt model. The non-fiscal receipt path does not read it.
         */
        public List<PinPadData> pinPadData;
        /** False for the extra copies, which are not fiscal and do not open the drawer. */
        public boolean isPrintAllowed = true;

        /**
         * Leaves isPrintAllowed true. A copy is marked by setting that field to false on the
         * returned options.
         */
        public static PrintOptions forPayment(boolean isImmediateCompletion, Ref<List<ReceiptTender>> tenders,
                                              BaseResponse response, OrderPresenterState orderPresenterState,
                                              List<PinPadData> pinPadData) {
            PrintOptions options = new PrintOptions();
            options.isImmediateCompletion = isImmediateCompletion;
            options.tenders = tenders;
            options.response = response;
            options.orderPresenterState = orderPresenterState;
            options.pinPadData = pinPadData;
            return options;
        }
    }

    /**
     * Static, so one flag is shared by every PrintManager. compareAndSet keeps each start and stop
     * transition atomic across threads.
     */
    private static final AtomicBoolean hardwareRunning = new AtomicBoolean();

    private final PosSession session;
    /**
     * Read by printReceipt, openCashDrawer, isPrintEnabled and printOrder, where force overrides
     * it in the last two. printXReport, printOrderNumber and the sales reports do not read it.
     */
    private boolean printMode = true;
    /** The card payment lines that the pin pads keep per order id. */
    public final java.util.Map<String, OrderLines> orderLines = new java.util.HashMap<>();

    public PrintManager(PosSession session) {
        this.session = session;
    }

    // ---- retry handlers and dialogs ----

    public static ThrowableMapper createRetryErrorHandler(DialogHost host, boolean isFiscal, boolean ignoreAlreadyStarted,
                                                          boolean useCache, String retryTitle) {
        // HardwareManager drops Ignore for fiscal operations whatever ignoreAlreadyStarted says.
        // For example, isFiscal true with ignoreAlreadyStarted true gives a dialog with only Retry
        // and Cancel.
        return HardwareManager.getRetryErrorHandler(host, isFiscal, ignoreAlreadyStarted, useCache, retryTitle);
    }

    /**
     * The same handler as createRetryErrorHandler, built under another name.
     */
    public static ThrowableMapper createPrintCallback(DialogHost host, boolean isFiscal, boolean ignoreAlreadyStarted,
                                                      boolean useCache, String retryTitle) {
        return createRetryErrorHandler(host, isFiscal, ignoreAlreadyStarted, useCache, retryTitle);
    }

    /**
     * Unlike createRetryErrorHandler, canIgnore is passed as given, so here a fiscal operation can
     * still offer Ignore.
     */
    public static ThrowableMapper createDialogErrorHandler(DialogHost host, boolean isFiscal, boolean canIgnore, String title) {
        return HardwareManager.getRetryHandler(host, isFiscal, canIgnore, title);
    }

    /**
     * The same handler as createDialogErrorHandler.
     */
    public static ThrowableMapper createPrintRequest(DialogHost host, boolean isFiscal, boolean canIgnore, String title) {
        return createDialogErrorHandler(host, isFiscal, canIgnore, title);
    }

    /** The "hardware is not configured" error, with a way to the hardware settings. */
    public static Dialog createErrorDialog(Context context, PosFail fail) {
        // The dialog is shown before it is returned. The caller gets the dialog so it can dismiss
        // it.
        ErrorMessage message = fail.getErrorDescription(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(message.title)
                .setMessage(message.message)
                .setNegativeButton(R.string.cancel_button_text, null);
        // The button opens a screen through IntentHelper, which needs a BaseActivity. Any other
        // context gets a dialog with only Cancel.
        if (context instanceof BaseActivity) {
            builder.setPositiveButton(R.string.hardware, (d, w) -> IntentHelper.startSimpleFragment((BaseActivity) context));
        }
        Dialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Marks a device operation (the amount dialog's weighing) as running and starts the selected
     * scales, or stops them; false when one already runs (or none did, to stop).
     */
    public static boolean setHardwareRunning(boolean running) {
        // Succeeds only on a real transition. Take two calls to setHardwareRunning(true): the
        // first flips false to true and starts the scales. The second finds the flag already true
        // and returns false without touching the scales. Stopping while stopped returns false in
        // the same way.
        if (!hardwareRunning.compareAndSet(!running, running)) return false;
        ScalesDevice scales = HardwareRegister.getScales();
        // The flag has already changed by this point. A scales start that fails is only logged,
        // and the flag stays true until setHardwareRunning(false). With no scales selected, the
        // flag still changes.
        if (scales != null) (running ? scales.start() : scales.stop()).subscribe(result -> { }, AppLogger::logException);
        return true;
    }

    /**
     * A plain error with OK only. createErrorDialog, by contrast, also links to the hardware
     * settings.
     */
    public Dialog showFailDialog(Context context, PosFail fail) {
        ErrorMessage message = fail.getErrorDescription(context);
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(message.title)
                .setMessage(message.message)
                .setPositiveButton(R.string.ok_button_text, null)
                .create();
        dialog.show();
        return dialog;
    }

    // ---- printing ----

    public void setPrintMode(boolean enabled) {
        printMode = enabled;
    }

    public boolean isPrintEnabled() {
        // Needs both the switch and a device from getPrinterOrFiscalPrinter.
        return printMode && HardwareRegister.getPrinterOrFiscalPrinter() != null;
    }

    public void openCashDrawer(boolean force) {
        CashDrawer drawer = HardwareRegister.getCashDrawer();
        // force overrides the print switch, but a missing drawer still means nothing happens. With
        // no host, the retry dialog uses the current activity, and because the operation is not
        // fiscal it may offer Ignore.
        if (drawer != null && (force || printMode)) {
            drawer.openCashDrawer(createRetryErrorHandler(null, false, true, false, null))
                    .subscribe(result -> { }, AppLogger::logException);
        }
    }

    /**
     * Prints the order's receipt: the fiscal receipt of its payment on the fiscal printer when one
     * is selected, else its receipt on the server with the store's details; without a printer (or when not allowed) there is nothing to do.
     */
    public Single<Object> printReceipt(Order order, PrintOptions options) {
        FiscalPrinter fiscalPrinter = HardwareRegister.getFiscalPrinter();
        // The fiscal printer takes precedence when one is selected. Null options count as allowed.
        if (fiscalPrinter != null && printMode && (options == null || options.isPrintAllowed)) {
            // The last receipt in the list is taken as the current one. The retry handler is
            // fiscal, so Ignore is never offered here.
            return session.getPaymentModule().getReceipts(order.orderId, null)
                    .flatMap(receipts -> fiscalPrinter.printFiscalReceipt(new FiscalReceiptModel(withPaymentTenders(receipts.get(receipts.size() - 1), options), order,
                            false, options != null ? options.pinPadData : null), createRetryErrorHandler(null, true, true, false, null)))
                    .map(data -> (Object) data);
        }
        ReceiptPrinter printer = HardwareRegister.getPrinterOrFiscalPrinter();
        // Also reached when a fiscal printer exists but printing is not allowed. isPrintAllowed
        // false therefore always ends in the token, on both paths.
        if (printer == null || !printMode || (options != null && !options.isPrintAllowed)) {
            return Single.just(Utilities.ignoreToken);
        }
        Terminal terminal = session.getCredentials().terminalInfo;
        // Receipts and store are fetched together with zipWith. Tax inclusion comes from the
        // selected server endpoint at the moment the two are combined.
        return session.getPaymentModule().getReceipts(order.orderId, null)
                .zipWith(session.getCoreModule().getStore(order.storeId, true), (receipts, store) -> new ReceiptToPrint(
                        ReceiptToPrintBlank.fromReceipt(withPaymentTenders(receipts.get(receipts.size() - 1), options), store, terminal, false,
                                ServerEndpoints.getSelected().isTaxInclusive()), order, false, false))
                .flatMap(receipt -> printer.printReceipt(receipt, createRetryErrorHandler(null, false, true, false, null)));
    }

    /** The payment's tenders join the receipt's, their tips the receipt's tips and total, and its change (as the checkout computed it) the receipt's change: its receipt prints before the server saves them. */
    private static RestaurantOrderReceipt withPaymentTenders(RestaurantOrderReceipt receipt, PrintOptions options) {
        // Runs only when payment tenders are present; without them the fetched receipt returns
        // unchanged. Example: a receipt total of 20.00 with null tips, plus one tender with a 2.00
        // tip, gives tips 2.00 and a total of 22.00, and that tender is added to the list.
        if (options != null && options.tenders != null && options.tenders.value != null) {
            // The tender list is copied before adding, so the list object the receipt held before
            // is not changed.
            receipt.tenders = receipt.tenders == null ? new ArrayList<>() : new ArrayList<>(receipt.tenders);
            receipt.tenders.addAll(options.tenders.value);
            for (ReceiptTender tender : options.tenders.value) {
                // A tender without a tip still joins the tender list but adds nothing to tips or
                // the total.
                if (tender.tipAmount == null) continue;
                receipt.tips = (receipt.tips == null ? BigDecimal.ZERO : receipt.tips).add(tender.tipAmount);
                receipt.totalAmount = receipt.totalAmount.add(tender.tipAmount);
            }
            if (options.orderPresenterState != null) {
                // The checkout's change is added to any change the receipt already holds, and only
                // when a presenter state was given.
                receipt.change = (receipt.change == null ? BigDecimal.ZERO : receipt.change).add(options.orderPresenterState.changeAmount);
            }
        }
        return receipt;
    }

    /**
     * Prints the X report (fiscal=false: the non-fiscal copy). Without a printer there is nothing
     * to do.
     */
    public Single<Object> printXReport(com.ixtavex.ypos.terminal.core.models.XReport report, boolean fiscal) {
        ReceiptPrinter printer = HardwareRegister.getPrinterOrFiscalPrinter();
        // printMode is not read here, so the report prints even with printing switched off. A null
        // report gives the token.
        if (printer == null || report == null) {
            return Single.just(Utilities.ignoreToken);
        }
        // fiscal chooses the dialog title. Because the handler drops Ignore for fiscal operations,
        // it also decides whether Ignore is offered.
        return printer.printXReport(report.toPrint(), createRetryErrorHandler(null, fiscal, true, false, null));
    }

    /**
     * Prints the order number on a slip of its own. A plain stand-in for OrderNumberPrinter (the
     * big-digit version), which waits for hardware.receipt.BigNumberFormatter.
     */
    public Single<Object> printOrderNumber(Integer number, String serverId) {
        ReceiptPrinter printer = HardwareRegister.getPrinterOrFiscalPrinter();
        // printMode is not checked here either. A null number prints nothing.
        if (printer == null || number == null) {
            return Single.just(Utilities.ignoreToken);
        }
        List<String> lines = new ArrayList<>();
        // A single line; for example, number 42 prints "#42".
        lines.add("#" + number);
        return printer.printLines(lines, createRetryErrorHandler(null, false, true, false, null), PrintMode.NORMAL);
    }

    public Single<Object> printOrderReceipts(Order order, PrintOptions options) {
        // Gives the same result as printReceipt.
        return printReceipt(order, options);
    }

    public void printOrder(Order order) {
        // Not a kitchen ticket, not forced, and without a host, so the retry dialog falls back to
        // the current activity.
        printOrder(order, false, false, null);
    }

    /** Prints the order (as a receipt, or as a kitchen ticket through the printer's kitchen receipt) without waiting for the result. */
    public void printOrder(Order order, boolean kitchen, boolean force, DialogHost host) {
        // Kitchen tickets go to kitchenPrinter. Everything else goes to the receipt printer or the
        // fiscal printer.
        ReceiptPrinter printer = kitchen ? kitchenPrinter() : HardwareRegister.getPrinterOrFiscalPrinter();
        // force prints even with printing switched off, but a missing device always stops the
        // print.
        if (printer == null || (!printMode && !force)) {
            return;
        }
        // A delivery order's receipt is built as a delivery receipt rather than text lines. Its
        // kitchen ticket still takes the kitchen path below.
        if (!kitchen && order.type == OrderType.DELIVERY) {
            printDeliveryReceipt(order, printer, host);
            return;
        }
        if (kitchen) {
            // The ticket is built from the server's kitchen view of the order. One id is asked for
            // and the first result is used.
            session.getInvoiceModule().getKitchenOrders(Collections.singleton(order.orderId))
                    .flatMap(orders -> printer.printKitchenReceipt(new OrderToPrint(orders.get(0)), createRetryErrorHandler(host, false, true, false, null)))
                    .subscribe(result -> { }, AppLogger::logException);
            return;
        }
        // Reached only for orders that are neither kitchen tickets nor deliveries. kitchen is
        // false here, so the lines carry prices and the total and print in NORMAL mode.
        printer.printLines(formatOrder(order, !kitchen), createRetryErrorHandler(host, false, true, false, null),
                kitchen ? PrintMode.KITCHEN : PrintMode.NORMAL)
                .subscribe(result -> { }, AppLogger::logException);
    }

    /**
     * A delivery order's receipt: the order's receipt on the server with the store's details and
     * the order's delivery info.
     */
    private void printDeliveryReceipt(Order order, ReceiptPrinter printer, DialogHost host) {
        // The terminal info is read when the method is called, before either fetch starts.
        Terminal terminal = session.getCredentials().terminalInfo;
        // Follows printReceipt's non-fiscal path, with three differences: no payment tenders are
        // added, the receipt is a DeliveryReceiptToPrint, and the Single is subscribed here.
        // Errors are only logged.
        session.getPaymentModule().getReceipts(order.orderId, null)
                .zipWith(session.getCoreModule().getStore(order.storeId, true), (receipts, store) -> new DeliveryReceiptToPrint(
                        ReceiptToPrintBlank.fromReceipt(receipts.get(receipts.size() - 1), store, terminal, false,
                                ServerEndpoints.getSelected().isTaxInclusive()), order, false, null))
                .flatMap(receipt -> printer.printDeliveryReceipt(receipt, createRetryErrorHandler(host, false, true, false, null)))
                .subscribe(result -> { }, AppLogger::logException);
    }

    public void printKitchenTicket(Order order) {
        // A kitchen ticket that is forced, so it prints even with printing switched off.
        printOrder(order, true, true, null);
    }

    public void printSalesByMenuItems(DialogHost host, SalesByMenuItemReport report) {
        List<String> lines = new ArrayList<>();
        // Missing store or terminal names print as empty text. The second line joins the terminal
        // name and the formatted creation time with one space.
        lines.add(Utilities.firstNonNull(report.storeName, ""));
        lines.add(Utilities.firstNonNull(report.terminalName, "") + " " + Formatter.formatDateTime(report.created, true, false, false));
        if (report.sales != null) {
            for (MenuCategoriesSalesDetails category : report.sales) {
                // Category names only, one per line, with no amounts.
                lines.add(category.getNameSafe());
            }
        }
        printReport(host, lines);
    }

    public void printSalesByCategory(DialogHost host, SalesByCategoryWithModifiersReport report) {
        List<String> lines = new ArrayList<>();
        lines.add(Utilities.firstNonNull(report.storeName, ""));
        lines.add(Utilities.firstNonNull(report.terminalName, "") + " " + Formatter.formatDateTime(report.date, true, false, false));
        if (report.sales != null) {
            for (SalesByCategoryWithModifiersDetails category : report.sales) {
                // Each line is the category name, two spaces, then its formatted total sales.
                lines.add(category.getNameSafe() + "  " + Formatter.formatAmount(category.totalSales));
            }
        }
        printReport(host, lines);
    }

    private void printReport(DialogHost host, List<String> lines) {
        // Reports ignore printMode. With no printer nothing happens, and the caller is not told.
        ReceiptPrinter printer = HardwareRegister.getPrinterOrFiscalPrinter();
        if (printer != null) {
            printer.printLines(lines, createRetryErrorHandler(host, false, true, false, null), PrintMode.NORMAL)
                    .subscribe(result -> { }, AppLogger::logException);
        }
    }

    private static ReceiptPrinter kitchenPrinter() {
        // Returns the first printer in the kitchen map's iteration order. An empty map falls back
        // to HardwareRegister.getPrinter(), and printOrder treats a null result as no printer.
        for (ReceiptPrinter printer : HardwareRegister.getKitchenPrinterMap().values()) {
            return printer;
        }
        return HardwareRegister.getPrinter();
    }

    /** The order as text lines: number, items with quantity and price, and (for receipts) the total. */
    private static List<String> formatOrder(Order order, boolean withPrices) {
        List<String> lines = new ArrayList<>();
        // An order without a number prints "#-".
        lines.add("#" + (order.number != null ? order.number : "-"));
        if (order.orderItems != null) {
            for (OrderItem item : order.orderItems) {
                // Each line is the quantity, " x ", then the item's full name; for example, "2 x "
                // followed by the name. With prices, the calculated price follows after two
                // spaces.
                String line = item.quantity + " x " + item.getFullName(false);
                lines.add(withPrices ? line + "  " + Formatter.formatAmount(item.calculatedPrice) : line);
            }
        }
        if (withPrices) {
            // The total line is the order's own amount, not a sum of the item lines.
            lines.add(Formatter.formatAmount(order.amount));
        }
        return lines;
    }
}
