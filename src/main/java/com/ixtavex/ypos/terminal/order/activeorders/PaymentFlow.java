/*
 * Collects what a payment needs for one order and hands it to the callback as a
 * TenderFeeWithParams. pay may first ask whether rounding applies, then proceed starts
 * fetchTenderFees. fetchTenderFees runs the session's fee calculation alongside a dialog chain:
 * choose a paid-by status, or use the configured default, and for CUSTOM choose one of the store's
 * tenders. findMatchingFee joins both results by tender type and id. Cancellations, an empty
 * tender list, a missing fee or a ten-minute timeout reach reportError instead of the callback.
 */
package com.ixtavex.ypos.terminal.order.activeorders;

import android.content.DialogInterface;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.DialogOptions;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.models.Order;
import com.ixtavex.ypos.terminal.core.models.PaidByStatus;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction.TenderParams;
import com.ixtavex.ypos.terminal.core.models.Tender;
import com.ixtavex.ypos.terminal.core.models.TenderFee;
import com.ixtavex.ypos.terminal.core.models.TenderFeeWithParams;
import com.ixtavex.ypos.terminal.core.models.TenderType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Single;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

public class PaymentFlow {

    private final Order order;
    private final Action1<TenderFeeWithParams> callback;
    /**
     * Set from the constructor's includeSurcharge argument and passed as the includeTax argument
     * of calculateTenderFees.
     */
    private boolean includeTax;
    private boolean splitPayment;
    /**
     * Only the rounding dialog's enable option sets this to true; when the question is not asked,
     * fees are calculated with false.
     */
    private boolean roundingEnabled;

    /**
     * Paid-by choices in dialog order. A configured default outside this list is ignored, and the
     * dialog is shown instead.
     */
    public static List<PaidByStatus> paidByStatuses = new ArrayList<>();

    static {
        paidByStatuses.add(PaidByStatus.CASH);
        paidByStatuses.add(PaidByStatus.CREDIT_CARD);
        paidByStatuses.add(PaidByStatus.CUSTOM);
    }

    public PaymentFlow(Order order, boolean includeSurcharge, boolean splitPayment, Action1<TenderFeeWithParams> callback) {
        this.order = order;
        this.callback = callback;
        this.includeTax = includeSurcharge;
        this.splitPayment = splitPayment;
    }

    public void pay() {
        // Each option records the choice before calling proceed, so the flag is already set when
        // fetchTenderFees reads it.
        if (AppSettings.isAskRoundingMode()) {
            ArrayList<DialogOptions> options = new ArrayList<>();
            options.add(new DialogOptions(DeviceUtils.getString(R.string.enable), null, 0x0, (di) -> enableRounding(di)));
            options.add(new DialogOptions(DeviceUtils.getString(R.string.disable), null, 0x0, (di) -> disableRounding(di)));

            AlertDialogHelper.showListDialogFull(
                    options,
                    Application.getInstance().getCurrentActivity(),
                    DeviceUtils.getString(R.string.enable_rounding_question), true, null, false, true, false, false);
        } else {
            proceed();
        }
    }

    private void disableRounding(DialogInterface di) {
        roundingEnabled = false;
        proceed();
    }

    private void enableRounding(DialogInterface di) {
        roundingEnabled = true;
        proceed();
    }

    private void proceed() {
        AppSettings.isManualIgnoreSurchargeAllowed();
        fetchTenderFees();
    }

    private void fetchTenderFees() {
        PosSession session = PosAccount.getSession();

        // Single.create is lazy, so the paid-by choice happens only when zip subscribes; the
        // chosen status is then turned into TenderParams.
        Single<TenderParams> fees = Single
                .create((Single.OnSubscribe<Object>) this::choosePaidBy)
                .flatMap((Func1) ((Func1<Object, Single>) (status) -> buildTenderParams(session, status)));

        ArrayList<TenderParams> tenders = new ArrayList();
        // zip waits for both the fee list and the chosen TenderParams. An error from either side,
        // including the exception thrown by findMatchingFee, goes to reportError. The whole wait,
        // dialogs included, ends with a timeout error after ten minutes.
        Single.zip(
                session.getPaymentModule().calculateTenderFees(order.amount, order.orderId, order.storeId, roundingEnabled, includeTax, tenders, false, null, splitPayment, BigDecimal.ZERO, BigDecimal.ZERO),
                fees,
                PaymentFlow::findMatchingFee)
                .timeout(10, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
                .subscribe(callback, PaymentFlow::reportError);

    }

    private void choosePaidBy(SingleSubscriber<? super Object> subscriber) {
        PaidByStatus paidBy = AppSettings.getDefaultPaymentTypeForPreReceiptDialog();

        // A default that is set and appears in paidByStatuses skips the dialog; otherwise one
        // option is listed per status.
        if (paidBy != null && paidByStatuses.contains(paidBy)) {
            subscriber.onSuccess(paidBy);
        } else {

            ArrayList<DialogOptions> options = new ArrayList<>();
            for (PaidByStatus status : paidByStatuses) {
                addStatusOption(subscriber, options, status);
            }
            // The passed action fails the subscriber with USER_CANCELS_OPERATION, so the chain
            // ends in reportError rather than waiting.
            AlertDialogHelper.showListDialog(options, Application.getInstance().getCurrentActivity(), null, true, () -> cancelPayment(subscriber), true, false);
        }
    }

    private static void cancelPayment(SingleSubscriber<? super Object> subscriber) {
        subscriber.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION));
    }

    private Single buildTenderParams(PosSession session, Object o) {
        PaidByStatus status = (PaidByStatus) o;

        int type = TenderType.from(status).code;

        // CUSTOM loads the store's tenders and asks for one, which fills tenderId and tenderName;
        // other statuses accept any fee of their type.
        if (status == PaidByStatus.CUSTOM) {
            return session.getCoreModule().getTenders(order.storeId)
                    .flatMap((Func1) ((Func1<List, Single>) (tenders) -> fetchCustomTenders(type, tenders)));
        }

        TenderParams params = new TenderParams();
        params.tenderType = type;
        // A null tenderId lets findMatchingFee take the first fee with this tender type.
        params.tenderId = null;
        return Single.just(params);
    }

    private static Single fetchCustomTenders(int tenderType, List tenders) {
        return Single.create((Single.OnSubscribe<Object>) (s) -> showTenderPicker(tenders, tenderType, s));
    }

    private static void showTenderPicker(List tenders, int tenderType, SingleSubscriber<? super Object> subscriber) {
        // With no tenders there is nothing to choose, so the chain fails with NO_RESULTS and no
        // dialog appears.
        if (tenders.isEmpty()) {
            subscriber.onError(new PosFailThrowable(PosFailType.NO_RESULTS));
            return;
        }

        ArrayList<DialogOptions> options = new ArrayList<>();
        for (Tender tender : (List<Tender>) tenders) {
            // Each option captures its own tender, so choosing it completes the subscriber with
            // that tender's id and name.
            options.add(new DialogOptions(tender.getNameSafe(), null, 0x0, (di) -> selectTender(tenderType, tender, subscriber, di)));
        }

        AlertDialogHelper.showListDialog(
                options,
                Application.getInstance().getCurrentActivity(),
                null,
                true,
                () -> abortPayment(subscriber),
                true,
                false);
    }

    private static void selectTender(int type, Tender tender, SingleSubscriber<? super Object> subscriber, DialogInterface di) {
        TenderParams params = new TenderParams();
        params.tenderType = type;
        params.tenderId = tender.tenderId;
        params.tenderName = tender.getNameSafe();
        subscriber.onSuccess(params);
    }

    private static void abortPayment(SingleSubscriber<? super Object> subscriber) {
        subscriber.onError(new PosFailThrowable(PosFailType.USER_CANCELS_OPERATION));
    }

    /**
     * Returns the first fee whose type code matches and, when a tender was chosen, whose tenderId
     * equals it. For example, fees [type 1 id X, type 2 id Y] with tenderType 2 and a null
     * tenderId give the Y fee. With tenderType 2 and tenderId Z, nothing matches and the method
     * throws.
     */
    private static TenderFeeWithParams findMatchingFee(List fees, TenderParams params) {
        for (TenderFee fee : (List<TenderFee>) fees) {
            if (fee.tenderType.code == params.tenderType) {
                if (params.tenderId == null || params.tenderId.equals(fee.tenderId)) {
                    return new TenderFeeWithParams(fee, params);
                }
            }
        }
        throw new PosFailThrowable("Fee not found");
    }

    /**
     * Failures are logged and shown as an error dialog; the callback receives only successful
     * results.
     */
    private static void reportError(Throwable error) {
        AppLogger.logException(error);
        ErrorHandler.createErrorDialog(error);

    }

    /**
     * Completes the paid-by Single with the chosen status, which then flows into
     * buildTenderParams.
     */
    private static void selectStatus(SingleSubscriber<? super Object> subscriber, PaidByStatus status, DialogInterface di) {
        subscriber.onSuccess(status);
    }

    private void addStatusOption(SingleSubscriber<? super Object> subscriber, ArrayList<DialogOptions> options, PaidByStatus status) {
        // The label comes from the status's own name resource.
        options.add(new DialogOptions(DeviceUtils.getString(status.getNameResId()), (di) -> selectStatus(subscriber, status, di)));
    }
}
