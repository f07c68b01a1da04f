/*
 * Runs card and cash payments for orders: it registers the payment, drives the pin pad for card
 * tenders or refunds, prints receipts and slips, opens the cash drawer and reports pin pad data
 * back to the server. payOrderObservable builds one chain from order module payment through
 * pinPadOperator, createPaymentCompletion and attachPinPadData, passing tenders and pin pad
 * results between steps through Ref holders created for each subscription. A separate polling
 * loop, set up in the constructor and driven by settings-change notifications, checks for new or
 * overdue orders on a timer and plays a sound when it finds one. Thin wrappers pass take-out,
 * delivery, refund and lookup requests to the session modules.
 */
package com.ixtavex.ypos.terminal.core;

import android.content.Context;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.Ref;
import com.ixtavex.ypos.terminal.common.util.JsonUtils;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.common.util.Notifications;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest;
import com.ixtavex.ypos.terminal.core.models.AddToTakeOutRequest;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.MenuItem;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.OrderItem;
import com.ixtavex.ypos.terminal.core.models.OrderPresenterState;
import com.ixtavex.ypos.terminal.core.models.OrderStatus;
import com.ixtavex.ypos.terminal.core.models.OrderType;
import com.ixtavex.ypos.terminal.core.models.OrdersFilter;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.PinPadData;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction.TransactionPaymentInfo;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt.ReceiptTender;
import com.ixtavex.ypos.terminal.core.models.Store;
import com.ixtavex.ypos.terminal.core.models.TenderType;
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuCacheTree;
import com.ixtavex.ypos.terminal.core.fixers.OrderService;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags;
import com.ixtavex.ypos.terminal.core.helpers.DurationOption;
import com.ixtavex.ypos.terminal.core.helpers.OrderSoundPlayer;
import com.ixtavex.ypos.terminal.hardware.AmountLine;
import com.ixtavex.ypos.terminal.hardware.HardwareRegister;
import com.ixtavex.ypos.terminal.hardware.PinPadPaymentService;
import com.ixtavex.ypos.terminal.hardware.PrintMode;
import com.ixtavex.ypos.terminal.hardware.ReceiptPrinter;
import com.ixtavex.ypos.terminal.hardware.models.FiscalReceiptData;
import com.ixtavex.ypos.terminal.order.view.DeliveryAddCallbacks;
import com.ixtavex.ypos.terminal.store.MenuItemSelection;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

import rx.Observable;
import rx.Single;
import rx.SingleSubscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

/**
 * Coordinates order payment, pin pad processing, receipt printing and polling for new orders.
 */
public class OrderManager implements NotificationCenter.NotificationObserver {
    private final PosSession services;
    /**
     * Whether polling should keep going; each poll cycle and each error retry re-reads it, so
     * setting it false stops the loop at its next turn.
     */
    private boolean notificationsActive;
    /**
     * The poll request in flight, if any; it is unsubscribed before a new poll starts so that at
     * most one runs at a time.
     */
    private Subscription newOrdersSubscription;

    /**
     * Token that tags the delayed poll callbacks on the shared handler, so
     * removeCallbacksAndMessages(lock) cancels only this manager's pending polls.
     */
    private Object lock = new Object();
    private volatile long pinPadCounter = 0;

    /**
     * Kitchen builds never start polling or listen for the settings change; other builds start
     * when new or confirmed order notifications are on.
     */
    public OrderManager(PosSession services) {
        this.services = services;
        if (!BuildFlags.isKitchen()) {
            startStopNewOrdersNotifications(AppSettings.isNewOrderNotifications() || AppSettings.isConfirmedOrderNotifications());
            services.getEventQueue().register(this, NotificationCenter.NEW_ORDER_NOTIFICATIONS_CHANGED);
        }
    }

    /**
     * Turns polling on or off and, when on, schedules the next poll one interval from now; it is
     * also the loop's reschedule step after each successful poll.
     */
    private void startStopNewOrdersNotifications(boolean start) {
        // Polling needs a store id to query, so a start request without credentials, store info or
        // store id is turned into a stop.
        if (start && (services.getCredentials() == null || services.getCredentials().storeInfo == null
                || services.getCredentials().storeInfo.id == null)) {
            start = false;
        }

        notificationsActive = start;

        // Drops any poll still waiting on the handler, so calling this twice in a row leaves one
        // scheduled poll, not two.
        ThreadUtils.getHandler().removeCallbacksAndMessages(lock);
        AppLogger.logDebug("OrderManager", "startStopNewOrdersNotifications " + (start ? "STARTED" : "STOPPED"));

        if (start) {
            unsubscribeFromNewOrders();
            // The first poll runs after one full interval, not at once; for example an interval of
            // 30000 ms means the first check happens 30 s after start.
            ThreadUtils.postDelayed(() -> OrderManager.this.subscribeToNewOrders(), AppSettings
                    .getNewOrderNotificationsInterval().msValue, lock);
        } else {
            unsubscribeFromNewOrders();
            ThreadUtils.getHandler().removeCallbacksAndMessages(lock);
        }
    }

    /**
     * Runs one poll; the result handlers either reschedule the loop or arrange a retry.
     */
    private void subscribeToNewOrders() {
        unsubscribeFromNewOrders();
        newOrdersSubscription = hasNewOrOverdueOrders().subscribe(this::onNewOrdersAvailable, this::onNewOrdersError);
    }

    /**
     * Plays the sound only when the query found something, then schedules the next poll with the
     * current flag, so a stop that arrived meanwhile ends the loop here.
     */
    private void onNewOrdersAvailable(Boolean isAvailable) {
        if (isAvailable) {
            OrderSoundPlayer.getInstance().playOrderSound();
        }
        startStopNewOrdersNotifications(notificationsActive);
    }

    /**
     * Errors other than the unauthorized-ignored type retry after 10 s; an unauthorized-ignored
     * error leaves the loop stopped until notifications are toggled again.
     */
    private void onNewOrdersError(Throwable err) {
        AppLogger.logException(err);
        PosFail pf = PosFail.fromThrowable(err);
        if (!pf.isType(PosFailType.UNAUTHORIZED_IGNORED)) {
            ThreadUtils.postDelayed(() -> retryNewOrdersNotifications(), 10000);
        }
    }

    /**
     * Goes through startStopNewOrdersNotifications, so the retry respects a stop issued during the
     * 10 s wait.
     */
    private void retryNewOrdersNotifications() {
        startStopNewOrdersNotifications(notificationsActive);
    }

    private void unsubscribeFromNewOrders() {
        if (newOrdersSubscription != null && !newOrdersSubscription.isUnsubscribed()) {
            newOrdersSubscription.unsubscribe();
        }
        newOrdersSubscription = null;
    }

    /**
     * Payment process operation.
     *
     * @param order order
     * @param orderPresenterState orderPresenterState
     * @param paidBy payment method {@link PaidByStatus}
     * @param keepNamesOrder keep name order
     * @return the single
     */
    public Single<?> payOrder(final Order order, final OrderPresenterState orderPresenterState,
                              final PaidByStatus paidBy, boolean keepNamesOrder) {
        // A normal payment, not an immediate completion: card tenders are sent to the pin pad in
        // pinPadOperator.
        return payOrderObservable(order, orderPresenterState, paidBy, false, null, keepNamesOrder);
    }

    private Single<?> payOrderObservable(final Order order, final OrderPresenterState orderPresenterState,
                                         final PaidByStatus paidBy, final boolean isImmediateCompletion,
                                         final String skipReason, boolean keepNamesOrder) {
        // Deferred so each subscription gets fresh holders; re-subscribing the returned Single
        // starts a new payment with empty state instead of reusing tenders or pin pad results from
        // an earlier attempt.
        return Single.defer(() -> {
            Ref<TransactionPaymentInfo> paymentInfoHolder = new Ref<>(null);
            Ref<List<ReceiptTender>> tendersHolder = new Ref<>(null);
            Ref<List<PinPadData>> pinPadData = new Ref<>(null);
            // Becomes true once the order module has accepted the payment; only then is there
            // something to cancel when a later step fails.
            Ref<Boolean> pinPayStarted = new Ref<>(false);

            // The order module call receives the holders; pinPadOperator reads tendersHolder.value
            // as soon as it is composed, right after this call and before subscription, so the
            // tender list must already be set when this call returns for the card path.
            return services.getOrderModule()
                    .payOrder(order, orderPresenterState, paidBy, paymentInfoHolder, tendersHolder,
                            isImmediateCompletion, skipReason, keepNamesOrder)
                    .doOnSuccess(response -> {
                        pinPayStarted.value = true;
                    })
                    .compose(pinPadOperator(order, isImmediateCompletion, tendersHolder, pinPadData, orderPresenterState))
                    .compose(createPaymentCompletion(order, orderPresenterState, isImmediateCompletion, tendersHolder,
                            pinPadData))
                    .doOnError((Action1<Throwable>) e -> {
                        if (pinPayStarted.value) {
                            cancelPaymentForOrder(order, e);
                        }
                    })
                    .flatMap((rx.functions.Func1) (Func1<Object, Single>) o -> attachPinPadData(paymentInfoHolder, pinPadData, order, o))
                    .doOnSuccess(response -> onPaymentResponse(tendersHolder, isImmediateCompletion, order,
                            (BaseResponse) response))
                    .doOnError(BuildFlags.errorHandler(order.orderId));
        });
    }

    /**
     * Fills the payment info from the holders and sends it to the order module, retrying on error
     * with the backoff schedule in backoffDelays.
     */
    private Single attachPinPadData(Ref<TransactionPaymentInfo> paymentInfoHolder, Ref<List<PinPadData>> pinPadData,
                                    Order order, Object stepResult) {

        TransactionPaymentInfo paymentInfo = paymentInfoHolder.value;

        // Only the print step can yield FiscalReceiptData; any other result, such as the empty
        // string when printing was skipped, leaves fiscalData as it is.
        if (stepResult instanceof FiscalReceiptData) {
            paymentInfo.fiscalData = (FiscalReceiptData) stepResult;
        }

        paymentInfo.pinPadData = pinPadData.value;
        // A payment with no card tenders leaves the holder null; an empty list is sent in that
        // case so the report always carries a list.
        if (paymentInfo.pinPadData == null) {
            paymentInfo.pinPadData = Collections.emptyList();
        }

        return services.getOrderModule()
                .sendRefundInfo(paymentInfo, order)
                .retryWhen(errors -> backoffDelays(errors).flatMap(delay -> delay));
    }

    /**
     * Opens the cash drawer after a completed payment, either always or only for cash-related
     * payments depending on the setting.
     */
    private void onPaymentResponse(Ref<List<ReceiptTender>> tendersHolder, boolean isPay, Order order,
                                   BaseResponse response) {
        if (AppSettings.isOpenCashDrawerOnlyForCashOperations()) {

            // Scans the tenders for a cash (CA) tender; a null tender list counts as no cash.
            boolean containCashTender = false;
            if (tendersHolder.value != null) {
                for (ReceiptTender t : tendersHolder.value) {
                    if (t.type == TenderType.CA) {
                        containCashTender = true;
                        break;
                    }
                }
            }

            // With the cash-only setting on, a card-only payment with isPay false and no CA tender
            // leaves the drawer shut, while an immediate completion paid by CASH or MULTIPLE opens
            // it even with no tenders listed.
            boolean isCashRelatedOrder = isPay && (order.paidBy == PaidByStatus.CASH || order.paidBy == PaidByStatus.MULTIPLE);
            if (isCashRelatedOrder || containCashTender) {
                getReceiptPrintSubscriber().call(response);
            }
        } else {
            getReceiptPrintSubscriber().call(response);
        }
    }

    /**
     * Maps each retry of sendRefundInfo to a delay; the schedule itself is described below.
     */
    private Observable<Observable<?>> backoffDelays(Observable<? extends Throwable> errors) {
        int maxRetries = 41;
        // Each error is paired with an index ix from the range 1 to maxRetries, and the index
        // picks the wait before the next attempt. Indexes 1 to 10 wait 1 s, 11 to 20 wait 3 s, 21
        // to 30 wait 5 s and 31 to 40 wait 10 s, so the first 30 retries wait 10×1 + 10×3 + 10×5
        // = 90 s in all. Any other index ends the retries with the throwable as an error.
        return errors.zipWith(Observable.range(1, maxRetries), (throwable, ix) -> {
            if (ix <= 10) {
                return Observable.timer(1, TimeUnit.SECONDS);
            } else if (ix <= 20) {
                return Observable.timer(3, TimeUnit.SECONDS);
            } else if (ix <= 30) {
                return Observable.timer(5, TimeUnit.SECONDS);
            } else if (ix <= 40) {
                return Observable.timer(10, TimeUnit.SECONDS);
            } else {
                return Observable.error(throwable);
            }
        });
    }

    /**
     * Adds the pin pad steps to the payment chain; isPay receives the immediate-completion flag,
     * and each step passes the server response through unchanged so later steps still see it.
     */
    private Single.Transformer<BaseResponse<TransactionPaymentInfo>, BaseResponse<TransactionPaymentInfo>> pinPadOperator(
            final Order order, final boolean isPay,
            final Ref<List<ReceiptTender>> tendersHolder,
            final Ref<List<PinPadData>> pinPadData,
            final OrderPresenterState orderPresenterState) {

        return observable -> {
            Single chain = observable;
            // When the flag is false the tenders are charged on the pin pad; when true the pin pad
            // transactions already listed in the server response are refunded.
            if (!isPay) {
                // Process the card tenders on the pin pad
                for (final ReceiptTender tender : tendersHolder.value) {
                    if (tender.type == TenderType.CC) {
                        AppLogger.logDebug("OrderManager", "composePinPad receiptTender " + JsonUtils.toJson(tender));
                        AppLogger.logDebug("OrderManager", "composePinPad state.pinPadTransaction " + JsonUtils.toJson(orderPresenterState.pinPadTransaction));
                        chain = chain.flatMap((Func1<BaseResponse, Single>) stepResult -> processTenderWithPinPad(tender, orderPresenterState.pinPadTransaction,
                                order, orderPresenterState.preferSecondaryPinPad)
                                .map(pinData -> {
                                    pinPadCounter++;
                                    // The holder is created lazily so that it stays null when no
                                    // card tender was processed.
                                    if (pinPadData.value == null) {
                                        pinPadData.value = new ArrayList<>();
                                    }
                                    pinPadData.value.add(new PinPadData(pinData, tender.type));
                                    AppLogger.logDebug("OrderManager", "composePinPad pinData " + JsonUtils.toJson(pinData));

                                    // A higher tip entered on the pin pad is added to the tender;
                                    // for example a 20.00 tender with no tip and a pin pad tip of
                                    // 2.50 gives tipAmount 2.50, tenderAmount 22.50 and extraTips
                                    // 2.50, while an equal or lower pin pad tip leaves the tender
                                    // unchanged.
                                    if (pinData.tipAmount != null) {
                                        tender.tipAmount = tender.tipAmount == null ? BigDecimal.ZERO : tender.tipAmount;
                                        BigDecimal tipDiff = pinData.tipAmount.subtract(tender.tipAmount);
                                        if (tipDiff.compareTo(BigDecimal.ZERO) > 0) {
                                            tender.tipAmount = pinData.tipAmount;
                                            tender.tenderAmount = tender.tenderAmount.add(tipDiff);
                                            tender.extraTips = tipDiff;
                                        }
                                    }

                                    pinPadCounter++;
                                    return stepResult;
                                }));
                    }
                }
            } else {
                chain = chain.flatMap((Func1<BaseResponse, Single>) stepResult -> {
                    // In the refund branch the pin pad transactions to undo come from the payment
                    // info in the server response, not from the tender list.
                    TransactionPaymentInfo paymentInfo = (TransactionPaymentInfo) stepResult.value;
                    if (Utilities.isEmptyCollection(paymentInfo.pinPadData)) {
                        // There is nothing to do, proceeding to the next step.
                        return Single.just(stepResult);
                    } else {
                        Single refundChain = Single.just(stepResult);
                        // A full refund reverses every recorded transaction one at a time,
                        // appending each refund result to the holder.
                        if (!order.isPartialPaymentOrder()) {
                            // refund all requested data
                            for (final PinPadData ppData : paymentInfo.pinPadData) {
                                // completely refund the amount
                                refundChain = refundChain.flatMap((Func1<BaseResponse, Single>) previousResult -> refundPinPad(new PinPadLocalData(ppData),
                                        order, orderPresenterState.preferSecondaryPinPad)
                                        .map(pinData -> {
                                            if (pinPadData.value == null) {
                                                pinPadData.value = new ArrayList<>();
                                            }
                                            pinPadData.value.add(new PinPadData(pinData, ppData.tender));
                                            pinPadCounter++;
                                            return previousResult;
                                        }));
                            }
                        } else {
                            // We need to refund the amount requested in partial payment.
                            refundChain = Single.just(paymentInfo)
                                    .flatMap((rx.functions.Func1) (Func1<TransactionPaymentInfo, Single>) info -> {
                                        // try to find the data automatically
                                        for (final PinPadData ppData : paymentInfo.pinPadData) {
                                            if (ppData.amount.compareTo(Utilities.firstNonNull(
                                                    orderPresenterState.partialRefundTender.tenderAmount,
                                                    BigDecimal.ZERO)) == 0) {
                                                if (ppData.tipAmount.compareTo(Utilities.firstNonNull(
                                                        orderPresenterState.partialRefundTender.tipAmount,
                                                        BigDecimal.ZERO)) == 0) {
                                                    return Single.just(ppData);
                                                }
                                            }
                                        }
                                        // No exact match: let the user choose the transaction to refund.
                                        return getPinPadDataFromRequest(paymentInfo.pinPadData);
                                    })
                                    .flatMap((rx.functions.Func1) (Func1<PinPadData, Single>) ppData -> {
                                        // Refunds the chosen transaction, records its result
                                        // against that transaction's tender type and passes the
                                        // server response on.
                                        return Single.just(stepResult)
                                                .flatMap((rx.functions.Func1) (Func1<BaseResponse, Single>) previousResult -> refundPinPad(new PinPadLocalData(ppData),
                                                        order, orderPresenterState.preferSecondaryPinPad)
                                                        .map(pinData -> {
                                                            if (pinPadData.value == null) {
                                                                pinPadData.value = new ArrayList<>();
                                                            }
                                                            pinPadData.value.add(new PinPadData(pinData, ppData.tender));
                                                            pinPadCounter++;
                                                            return stepResult;
                                                        }));
                                    });
                        }
                        return refundChain;
                    }
                });
            }

            return chain;
        };
    }

    /**
     * Refunds one pin pad transaction on the preferred device; with card payment allowed and no
     * device configured it returns an empty result instead of failing.
     */
    private Single<PinPadLocalData> refundPinPad(PinPadLocalData data, Order order, boolean preferSecondary) {
        PinPadPaymentService pinPadPaymentService = HardwareRegister.getPinPadPreferred(preferSecondary);
        if (AppSettings.isAllowCardPayment() && pinPadPaymentService == null) {
            return Single.just(new PinPadLocalData());
        }
        if (pinPadPaymentService == null) {
            // Without a device and without card payment allowed, the refund fails with
            // PIN_PAD_NOT_SET.
            return Single.error(new PosFailThrowable(PosFail.fromType(PosFailType.PIN_PAD_NOT_SET)));
        }

        // Slips returned by the device are printed before the refund result moves on.
        return pinPadPaymentService.processRefund(data, new OrderContextForPinPad(order))
                .flatMap(createPinPadErrorHandler());
    }

    /**
     * Charges one card tender on the preferred pin pad, or adjusts tips on an existing transaction
     * when one is given.
     */
    private Single<PinPadLocalData> processTenderWithPinPad(ReceiptTender receiptTender, PinPadLocalData origTransaction,
                                                            Order order, boolean preferSecondary) {

        PinPadPaymentService pinPadPaymentService = HardwareRegister.getPinPadPreferred(preferSecondary);
        // With card payment allowed but no device, a result built from the tender stands in for
        // the device reply; for online orders its tip is zero, so the tip step in pinPadOperator
        // leaves the tender unchanged.
        if (AppSettings.isAllowCardPayment() && pinPadPaymentService == null) {
            PinPadLocalData fakeResult = new PinPadLocalData(receiptTender);
            if (!order.isOffline) {
                fakeResult.tipAmount = BigDecimal.ZERO;
            }
            return Single.just(fakeResult);
        }
        if (pinPadPaymentService == null) {
            return Single.error(new PosFailThrowable(PosFail.fromType(PosFailType.PIN_PAD_NOT_SET)));
        }

        Single<PinPadLocalData> payment;
        // An original transaction in the presenter state means the card was already charged, so
        // only the tip is changed on that transaction.
        if (origTransaction != null) {
            AppLogger.logDebug("OrderManager", "processPinPadPayment origTransaction" + JsonUtils.toJson(
                    origTransaction));
            payment = pinPadPaymentService.adjustTips(origTransaction, receiptTender);
        } else {
            AppLogger.logDebug("OrderManager", "processPinPadPayment receiptTender" + JsonUtils.toJson(
                    receiptTender));
            // PAYMENT_STARTED is posted when the empty starter Single terminates, just before
            // processPayment is subscribed, and PAYMENT_FINISHED after the device call ends,
            // whether it succeeded or failed.
            payment = Single.just("")
                    .doAfterTerminate(() -> Notifications.postNotification(NotificationCenter.PAYMENT_STARTED, order
                            .orderId))
                    // Start payment.
                    .flatMap((rx.functions.Func1) (Func1<String, Single>) ignored -> pinPadPaymentService.processPayment(receiptTender,
                            new OrderContextForPinPad(order)))
                    .doAfterTerminate(() -> Notifications.postNotification(NotificationCenter.PAYMENT_FINISHED, order
                            .orderId));
        }
        // Both the tip adjustment and the new payment go through the same slip printing before the
        // result is returned.
        return payment.flatMap(createPinPadErrorHandler());
    }

    // Prints the slips returned by the pin pad and passes the pin pad result on.
    private Func1<PinPadLocalData, Single<? extends PinPadLocalData>> createPinPadErrorHandler() {
        // Prints linesForPrint, then linesForPrint2, then each list in linesForPrintN, and always
        // ends with the original pin pad result unless a print itself fails.
        return data -> {

            // Prints one set of lines, or skips it when there is nothing to print or no printer.
            Func1<List, Single> printLines = lines -> {
                if (Utilities.isEmptyCollection(lines)) {
                    AppLogger.logWarn("OrderManager", "processPinPadPayment Nothing to print");
                    return Single.just(data);
                }

                // The regular printer is preferred; the fiscal printer is used only when there is
                // no regular printer.
                ReceiptPrinter printer = HardwareRegister.getPrinter();
                if (printer == null) {
                    printer = HardwareRegister.getFiscalPrinter();
                }

                if (printer != null) {
                    return printer.printLines(lines, PrintManager.createRetryErrorHandler(null, false,
                            false, false, null), PrintMode.NORMAL)
                            .map(pr -> data);
                } else {
                    // With no printer at all the error is logged and shown in a dialog on the main
                    // thread, but the payment still goes on without the slips.
                    PosFail posFail = PosFail.fromType(PosFailType.NO_ACTIVE_PRINTER);
                    PosFailThrowable failThrowable = new PosFailThrowable(posFail);
                    AppLogger.logException(failThrowable);
                    ThreadUtils.post(() -> ErrorHandler.createErrorDialog(failThrowable));
                    return Single.just(data);
                }
            };

            return printLines.call(data.linesForPrint)
                    .flatMap((Func1<PinPadLocalData, Single>) ignored -> printLines.call(data.linesForPrint2))
                    .flatMap((Func1<PinPadLocalData, Single>) ignored -> {
                        // Extra slip sets are optional; an empty or null list skips straight to
                        // the result.
                        if (Utilities.isEmptyCollection(data.linesForPrintN)) {
                            return Single.just(data);
                        }
                        // Each extra set is printed and the last emission is kept; every emission
                        // is the same pin pad result, so the value returned does not depend on
                        // which set finishes last.
                        return Observable.from(data.linesForPrintN)
                                .flatMap(linesN -> printLines.call((List) linesN).toObservable().take(1))
                                .last()
                                .toSingle();
                    });
        };
    }

    /**
     * The Action1 form lets onPaymentResponse apply the same drawer step to the response in both
     * of its branches.
     */
    private Action1 getReceiptPrintSubscriber() {
        return o -> onReceiptPrinted(o);
    }

    /**
     * The print module opens the drawer with the argument false; the response passed in is not
     * used.
     */
    private void onReceiptPrinted(Object o) {
        services.getPrintModule().openCashDrawer(false);
    }

    /**
     * Decides whether to print after payment and runs the receipt prints; the result is the print
     * chain's final value, or an empty string when nothing is printed.
     */
    private Single.Transformer<BaseResponse<TransactionPaymentInfo>, Object> createPaymentCompletion(
            final Order order, final OrderPresenterState orderPresenterState,
            final boolean isImmediateCompletion,
            final Ref<List<ReceiptTender>> tendersHolder,
            final Ref<List<PinPadData>> pinPadData) {

        // Holds the server response for the deferred print chain; it is set in the first step
        // below, before printReceipts is subscribed.
        final Ref<BaseResponse> outcomeHolder = new Ref<>();

        // Deferred so that the response is read from the holder at subscription time, after it has
        // been stored, not when the chain is built.
        final Single printReceipts = Single.defer(() -> Single.just(outcomeHolder.value))
                .flatMap((rx.functions.Func1) (Func1<BaseResponse, Single>) response ->
                        // Print payment & check.
                        services.getPrintModule()
                                .printOrderReceipts(order,
                                        PrintManager.PrintOptions.forPayment(isImmediateCompletion, tendersHolder, response,
                                                orderPresenterState, copyPinPadData(pinPadData.value)))
                                .onErrorReturn(Utilities.logErrorHandler)
                )
                .flatMap((rx.functions.Func1) (Func1<Object, Single>) stepResult -> {
                    // Extra receipt copies run one after another; for example a setting of 2
                    // prints two more receipts, each with isPrintAllowed false, and zero or a
                    // negative value skips this step.
                    int additionalPrintAfterPayment = AppSettings.getPrintCountOfAdditionalReceiptsAfterPayment();
                    if (additionalPrintAfterPayment <= 0) {
                        return Single.just(stepResult);
                    }

                    Single extraPrints = Single.just("");

                    for (int i = 0; i < additionalPrintAfterPayment; i++) {
                        extraPrints = extraPrints.flatMap((Func1<Object, Single>) ignored -> {
                            PrintManager.PrintOptions options = PrintManager.PrintOptions
                                    .forPayment(isImmediateCompletion, tendersHolder, outcomeHolder.value,
                                            orderPresenterState, copyPinPadData(pinPadData.value));
                            options.isPrintAllowed = false;
                            return services.getPrintModule()
                                    .printOrderReceipts(order, options)
                                    .onErrorReturn(Utilities.logErrorHandler);
                        });
                    }
                    // Extra copies do not change the result; the main receipt step's result is
                    // passed on.
                    return extraPrints
                            .map(o -> stepResult);
                })
                .flatMap((rx.functions.Func1) (Func1<Object, Single>) stepResult -> {
                    // The separate order number slip is printed only when its setting is on, and
                    // its errors are logged and ignored.
                    if (!AppSettings.isPrintOrderNumberSeparateAfterPayment()) {
                        return Single.just(stepResult);
                    }

                    return services.getPrintModule()
                            .printOrderNumber(order.number, order.orderId)
                            .onErrorReturn(Utilities.logErrorHandler)
                            .map(printed -> stepResult);
                });

        // Stores the response, then yields true or false for printing: false when printing after
        // payment is off, the user's answer when asking is on, true otherwise.
        return payment -> payment.flatMap((rx.functions.Func1) (Func1<BaseResponse, Single>) response -> {
            outcomeHolder.value = response;
            if (!AppSettings.isPrintAfterPayment()) {
                return Single.just(false);
            }

            if (AppSettings.isAskPrintReceiptAfterPayment()) {
                return askPrintReceiptObservable();
            }

            return Single.just(true);
        }).flatMap((rx.functions.Func1) (Func1<Boolean, Single>) printAgree -> {
            if (printAgree) {
                return printReceipts;
            } else {
                return Single.just("");
            }
        });
    }

    /**
     * Finish order job.
     *
     * @param order order
     * @return the single
     */
    public Single<Object> finishOrder(final Order order) {
        // ApiCallback wraps the order module call, and only the response value is passed to the
        // caller.
        return ApiCallback.observe(() -> services.getOrderModule()
                .finishOrder(order))
                .map(r -> r.value);
    }

    /**
     * Add to take out job.
     *
     * @param addToTakeOutRequest order
     * @return the single
     */
    public Single<?> addToTakeOut(final AddToTakeOutRequest addToTakeOutRequest) {
        // Goes straight to the payment module, with no ApiCallback wrapping, unlike the delivery
        // call below.
        return services.getPaymentModule().addToTakeOut(addToTakeOutRequest);
    }

    /**
     * Add to delivery job.
     *
     * @param addToDeliveryRequest order
     * @return the single
     */
    public Single<?> addToDelivery(final AddToDeliveryRequest addToDeliveryRequest) {
        // The execution context carries the request's order id with the call.
        return ApiCallback.observe(() -> services.getOrderModule()
                .getService()
                .addOrderToDelivery(addToDeliveryRequest, ExecutionContext.orderId(addToDeliveryRequest.orderId)));
    }

    /**
     * Is order paid.
     *
     * @param orderId the order id
     * @return the single
     */
    public Single<BaseResponse<Boolean>> getOrderRecordsById(String orderId) {
        // Asks the server whether the order is paid; the whole response, not only its value, is
        // returned.
        return ApiCallback.observe(() -> services.getOrderModule()
                .getService()
                .isOrderPaid(orderId, ExecutionContext.orderId(orderId)));
    }

    /**
     * Pay by tender job.
     *
     * @param order         the order
     * @param receipt       the receipt
     * @param orderState    the order presenter state
     * @param originTenders the origin tenders
     * @return the single
     */
    public Single<?> payByTender(final Order order, final RestaurantOrderReceipt receipt,
                                 final OrderPresenterState orderState, final AmountLine originTenders) {
        return services.getOrderModule().payByTender(order, receipt, orderState, originTenders);
    }

    /**
     * Refund tender job.
     *
     * @param order         the order
     * @param receipt       the receipt
     * @param orderState    the order presenter state
     * @param originTenders the origin tenders
     * @return the single
     */
    public Single<?> refundByTender(final Order order, final RestaurantOrderReceipt receipt,
                                    final OrderPresenterState orderState, final AmountLine originTenders) {
        return services.getOrderModule().refundByTender(order, receipt, orderState, originTenders);
    }

    /**
     * Pay cash order job.
     *
     * @param order      the order
     * @param skipReason the skip reason
     * @param orderState the order presenter state
     * @return the single
     */
    public Single<?> payCashOrder(final Order order, final String skipReason,
                                 final OrderPresenterState orderState) {
        // An immediate completion paid by cash: pinPadOperator takes its refund branch and the
        // cash drawer logic treats the call as a cash payment.
        return payOrderObservable(order, orderState, PaidByStatus.CASH, true, skipReason, false);
    }

    @Deprecated
    public Single<?> refundByTenderCode(final Order order, final RestaurantOrderReceipt receipt,
                                        final OrderPresenterState orderState, final int tenderType,
                                        final String tenderCode) {
        // Without a cash value (the first commit called itself here, which never ends).
        return refundByTenderCode(order, receipt, orderState, tenderType, tenderCode, null);
    }

    /**
     * Refund by tender code job.
     *
     * @param order         the order
     * @param receipt       the receipt
     * @param orderState    the order presenter state
     * @param tenderType    the tender type
     * @param tenderCode    the tender code
     * @param cashPaidValue the cash paid value
     * @return the single
     */
    @Deprecated
    public Single<?> refundByTenderCode(final Order order, final RestaurantOrderReceipt receipt,
                                        final OrderPresenterState orderState, final int tenderType, final
                                        String tenderCode, final String cashPaidValue) {
        // Passes the tender type, code and optional cash value on to the order module's refund by
        // tender type.
        return services.getOrderModule().refundByTenderType(order, receipt, orderState, tenderType,
                tenderCode, cashPaidValue);
    }

    /**
     * Gets order by number.
     *
     * @param orderNumber the order number
     * @return the order by number
     */
    public Single<List<RestaurantOrderReceipt>> getOrdersByNumber(final String orderNumber) {
        // Runs through observeForTerminal with the session it supplies and returns the matching
        // receipts.
        return ApiCallback.observeForTerminal(
                session -> session.getOrderModule().getService()
                        .getOrderReceipts(orderNumber, ExecutionContext.orderId(orderNumber)))
                .map(r -> r.value);
    }

    /**
     * Has any orders.
     *
     * @return the single of true in case of any actual orders are found.
     */
    public Single<Boolean> hasAnyOrders() {
        // Asks for the first page of up to 10 active orders; true when that page has any order.
        OrdersFilter ordersFilter = OrdersFilter.newInstance();
        ordersFilter.count = 10;
        return ApiCallback.observe(() -> services.getCoreModule().getService()
                .getPagedActiveOrders(ordersFilter))
                .map(r -> !Utilities.isEmptyCollection(r.value.results));
    }

    /**
     * Sets preorder printed.
     *
     * @param order the order id
     * @return the preorder printed
     */
    public Single<Object> getOrderById(final String order) {
        return ApiCallback.observeForTerminal(session -> session.getOrderModule()
                .getService()
                .setPreorderPrinted(order, ExecutionContext.orderId(order)))
                .map(r -> r.value);
    }

    /**
     * Has new orders single.
     *
     * @return the single of true in case of any new orders are found as well as overdue orders.
     */
    public Single<Boolean> hasNewOrOverdueOrders() {
        // Starts from the active-orders filter but clears its statuses so that only the statuses
        // enabled by the notification settings are queried.
        OrdersFilter ordersFilter = OrdersFilter.newInstanceForActiveOrdersList();
        ordersFilter.statuses.clear();
        ordersFilter.count = 11;

        if (AppSettings.isNewOrderNotifications()) {
            ordersFilter.statuses.add(OrderStatus.NEW);
        }

        if (AppSettings.isConfirmedOrderNotifications()) {
            ordersFilter.statuses.add(OrderStatus.CONFIRMED);
            // Confirmed orders raise the page size from 11 to 50, since more of them may need
            // checking for overdue times.
            ordersFilter.count = 50;
        }

        final DurationOption confirmedOrdersInterval = AppSettings.getConfirmedNotificationsInterval();
        // A confirmed order counts when its expected time falls before now plus the interval; for
        // example with a 15 minute interval, an order expected in 10 minutes counts and one
        // expected in 20 minutes does not.
        final DateTime now = Clock.now().plusMillis(confirmedOrdersInterval.msValue);

        return ApiCallback.observeWithFlag(() -> services.getCoreModule()
                .getService().getPagedActiveOrders(ordersFilter), true)
                .map(r -> {
                    // A missing or empty page means nothing to report.
                    if (r.value == null || r.value.results == null || r.value.results.isEmpty()) {
                        return false;
                    }

                    // The first NEW order, or the first CONFIRMED order that has no expected time
                    // or is due within the interval, ends the scan with true.
                    for (Order order : r.value.results) {
                        if (order.status == OrderStatus.NEW) {
                            return true;
                        } else if (order.status == OrderStatus.CONFIRMED) {
                            if (order.expected == null) {
                                return true;
                            } else if (order.expected.isBefore(now)) {
                                return true;
                            }
                        }
                    }

                    return false;
                });
    }

    /**
     * Stops fetching new orders.
     */
    public void stopNewOrdersNotifications() {
        // Stops the loop and cancels any pending poll; the settings-change notification can start
        // it again.
        startStopNewOrdersNotifications(false);
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        // Re-reads both settings, so turning either kind of notification on keeps polling running.
        if (id == NotificationCenter.NEW_ORDER_NOTIFICATIONS_CHANGED) {
            boolean newOrderNotifications = AppSettings.isNewOrderNotifications() || AppSettings.isConfirmedOrderNotifications();
            startStopNewOrdersNotifications(newOrderNotifications);
        }
    }

    /**
     * Cancel payment operation.
     *
     * @param orderId the order id
     */
    public void cancelPayment(final String orderId) {
        // Sends the order back to the kitchen through the payment module, with a dialog error
        // handler titled with the cancel text and results delivered on the main thread.
        final String title = DeviceUtils.getString(R.string.cancel_payment);

        RxHelper.supplyWithErrorHandling(() -> services.getPaymentModule().sendToKitchen(orderId),
                PrintManager.createDialogErrorHandler(null, false, true, title), title,
                AndroidSchedulers.mainThread()).subscribe(
                o -> {
                    // A success shows a toast; an error is logged and shown in an error dialog.
                    Toaster.show((Context) null, R.string.payment_is_aborted);
                }, throwable -> {
                    AppLogger.logException(throwable);
                    ErrorHandler.createErrorDialog(throwable);
                });
    }

    /**
     * Registers the payment and runs the first tender on the pin pad.
     *
     * @param order  order
     * @param state  orderPresenterState
     * @param payBy  payBy
     * @return single
     */
    public Single<PinPadLocalData> payOrderForPinPad(Order order,
                                                     OrderPresenterState state, PaidByStatus payBy) {
        // Registers the payment with the order module, then charges only the first tender on the
        // pin pad; the tender list must hold at least one entry when the payment response arrives.
        Ref<List<ReceiptTender>> tenders = new Ref<>(null);

        return services.getOrderModule()
                .payOrder(order, state, payBy, new Ref<TransactionPaymentInfo>(null), tenders,
                        false, null, false)
                .flatMap((rx.functions.Func1) (Func1<BaseResponse, Single>) r -> processTenderWithPinPad(tenders.value.get(0), null, order,
                        state.preferSecondaryPinPad));
    }

    /**
     * Creates a take out order with the basic sale item at the given price.
     *
     * @param price the price
     * @return the created order
     */
    public Single<Order> createBasicSaleOrder(BigDecimal price) {
        // The store id comes from the terminal credentials, and the menu tree for that store
        // supplies the basic sale item.
        Store store = new Store();
        store.id = services.getCredentials().terminalInfo.storeId;
        return services.getMenuModule().getMenuTree(store.id)
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap((rx.functions.Func1) (Func1<MenuCacheTree, Single<? extends Order>>) tree -> {
                    MenuItem basicSaleItem = tree.basicSaleItem;
                    // Menus without a basic sale item fail with BASIC_SALE_ITEM_NOT_FOUND, so no
                    // order is created.
                    if (basicSaleItem == null) {
                        throw new PosFailThrowable(PosFailType.BASIC_SALE_ITEM_NOT_FOUND);
                    }
                    OrderService paymentModule = services.getPaymentModule();
                    // A new random order id is shared by the order and its single item, which has
                    // quantity 1 and the given price as its override.
                    String orderId = UUID.randomUUID().toString();
                    OrderItem item = OrderItem.from(MenuItemSelection.createWithOverride(basicSaleItem, price));
                    item.orderId = orderId;
                    item.quantity = 1;
                    // Creates a take-out order in basic sale mode, adds the item and returns the
                    // created order once the item has been added.
                    return paymentModule.createOrder(orderId, OrderType.TAKE_OUT, store,
                            OrderService.SaleMode.BASIC_SALE)
                            .flatMap((rx.functions.Func1) (Func1<Order, Single>) order -> paymentModule.addOrderItem(item, order, 0)
                                    .map(added -> order));
                });
    }

    /**
     * Shows a dialog listing the pin pad transactions and returns the one the user chooses.
     */
    private Single<PinPadData> getPinPadDataFromRequest(List<PinPadData> pinPadDatas) {
        return AlertDialogHelper.selectPinPad(pinPadDatas);
    }

    /**
     * Gives each print job its own copies of the pin pad entries; null stays null, and any error
     * while copying is logged and returns null.
     */
    private List<PinPadData> copyPinPadData(List<PinPadData> list) {
        pinPadCounter++;
        if (list == null)
            return null;
        try {
            List<PinPadData> copy = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                copy.add(new PinPadData(list.get(i)));
            }
            return copy;
        } catch (Throwable throwable) {
            AppLogger.logException(throwable);
            return null;
        }
    }

    /**
     * Asks input for the Add Order To Delivery request.
     *
     * @param order           the order
     * @param originRequest   the origin input request
     * @param callbacks       the callbacks
     * @param skipPartySize   do not ask for the party size
     * @param skipMoneyChange do not ask for the money change
     * @param askAgain        ask even when the request already has the values
     * @return the single
     */
    public Single<Object> addToDeliveryWithChecks(final Order order, final AddToDeliveryRequest originRequest,
                                                  final DeliveryAddCallbacks callbacks, final boolean skipPartySize,
                                                  final boolean skipMoneyChange, final boolean askAgain) {
        // Paid or refunded orders are skipped and return the ignore token without any request.
        if (order.isPaidOrRefunded()) {
            return Single.just(Utilities.ignoreToken);
        }

        return services.getCoreModule().getStore(order.storeId, true)
                .flatMap((rx.functions.Func1) (Func1<Store, Single>) store -> {
                    Single<Object> chain = Single.just(Utilities.ignoreToken);

                    // A delivery time already set means the request is sent even when no dialog is
                    // shown.
                    boolean needed = originRequest.timeToDeliver != null;

                    // Party size is asked when the store enables it and the request has no size
                    // yet (zero) or askAgain is set; the dialog completes the chain through the
                    // subscriber it receives.
                    if (!skipPartySize && store.partySizeEnabled && (originRequest.partySize == 0 || askAgain)) {
                        chain = chain.flatMap((rx.functions.Func1) (Func1<Object, Single>) o -> Single.create(
                                (Single.OnSubscribe<Object>) k1 -> callbacks.addToDelivery(k1, originRequest)));
                        needed = true;
                    }

                    // Money change is asked when the store enables it and the request has no
                    // pay-by value or askAgain is set; this dialog runs after the party size
                    // dialog.
                    if (!skipMoneyChange && store.deliveryMoneyChangeEnabled && (originRequest.wantPayBy == null || askAgain)) {
                        chain = chain.flatMap((rx.functions.Func1) (Func1<Object, Single>) o -> Single.create(
                                (Single.OnSubscribe<Object>) k1 -> callbacks.retryAddToDelivery(k1, originRequest)));
                        needed = true;
                    }

                    AppLogger.logDebug("OrderManager", "addOrderToDeliveryWithChecks isAddOrderToDeliveryNeeded=" + needed);
                    // Emitting the request sends it to the terminal module; emitting null means
                    // nothing was needed, for example no delivery time and both dialogs disabled,
                    // and the ignore token is returned.
                    if (needed) {
                        return chain.map(o -> originRequest);
                    }
                    return chain.map(o -> null);
                })
                .flatMap((rx.functions.Func1) (Func1<AddToDeliveryRequest, Single<? extends Object>>) r -> {
                    if (r != null) {
                        return services.getTerminalModule().addToDelivery(r);
                    } else {
                        return Single.just(Utilities.ignoreToken);
                    }
                });
    }

    /**
     * The dialog is shown from the main thread, and the Single resolves with true on confirm and
     * false on the other button.
     */
    private Single<Boolean> askPrintReceiptObservable() {
        return Single.create((Single.OnSubscribe<Boolean>) k1 -> askPrintReceipt(k1))
                .subscribeOn(AndroidSchedulers.mainThread());
    }

    private static void askPrintReceipt(final SingleSubscriber k) {
        AlertDialogHelper
                .showConfirmDialogById(null, R.string.ask_print_receipt_message, () -> confirmPrintReceipt(k),
                        (dialog, which) -> k.onSuccess(false));
    }

    private static void confirmPrintReceipt(final SingleSubscriber k) {
        k.onSuccess(true);
    }

    /**
     * Sends the order back to the kitchen after a failed payment step, without any dialog; both
     * success and failure are only logged.
     */
    private void cancelPaymentForOrder(Order order, Throwable throwable) {
        final String orderId = order.orderId;
        AppLogger.logDebug("OrderManager", "Canceling payment for orderId=" + orderId + " cause=" + throwable);
        services.getPaymentModule()
                .sendToKitchen(orderId)
                .subscribe(
                        (ignored) -> {
                            AppLogger.logDebug("OrderManager", "Successfully canceled payment for orderId=" + orderId);
                        },
                        (err) -> {
                            AppLogger.logError("OrderManager", "Failed to cancel payment for orderId=" + orderId);
                            AppLogger.logException(err);
                        }
                );
    }
}
