/*
 * Turns throwables and PosFail values into what the user sees: a dialog, a toast or nothing,
 * depending on the failure type. Throwables are first mapped by PosFail.fromThrowable and then
 * routed through createFailDialog. That method picks a host context, falling back to the current
 * activity, and branches on the fail type. Static fields hold shared state: a flag and timestamp
 * that keep the payment-in-process dialog from stacking, and the time of the last update popup.
 * The payment dialog's buttons either clear that flag, cancel the payment through the terminal
 * module, or resubmit the payment transaction and report the outcome.
 */
package com.ixtavex.ypos.terminal.common.network;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.auth.PosAccount;
import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.misc.ErrorMessage;
import com.ixtavex.ypos.terminal.common.ui.RxHelper;
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.AppVisibility;
import com.ixtavex.ypos.terminal.common.util.Clock;
import com.ixtavex.ypos.terminal.common.util.DeviceUtils;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.ThreadUtils;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.PrintManager;
import com.ixtavex.ypos.terminal.core.errors.PosFail;
import com.ixtavex.ypos.terminal.core.errors.PosFailType;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.RequestTransaction;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;
import com.ixtavex.ypos.terminal.ui.base.BaseActivity;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;

import retrofit2.Call;

import rx.Single;

public class ErrorHandler {
    /**
     * In-memory copy of the last update popup time. checkUpdatePopup reads it, and showUpdatePopup
     * reloads it from the stored setting before deciding.
     */
    private static long lastUpdatePopupTime;
    /**
     * elapsedRealtime of the last payment-in-process dialog. It is used with dialogShowing for the
     * 10 second suppression window.
     */
    private static long lastDialogTime;
    /**
     * Set when a payment-in-process dialog is shown and cleared by any of its button paths. It is
     * read only together with lastDialogTime.
     */
    private static boolean dialogShowing;


    /**
     * Returns null without building anything when the fragment has no view. Otherwise it returns
     * the dialog from createFailDialog, which is itself null for the fail types that produce no
     * dialog.
     */
    public static Dialog createErrorDialog(Throwable error, BaseFragment fragment, boolean showDialog) {
        if (fragment.hasView()) {
            final PosFail fail = PosFail.fromThrowable(error);
            Dialog dialog = createFailDialog(fail, fragment.getActivity());
            // processDialog is called only when showDialog is true; the dialog is returned either
            // way.
            if (showDialog) {
                fragment.processDialog(dialog);
            }
            return dialog;
        }
        return null;
    }


    /** The same as createErrorDialog(error, fragment, showDialog). */
    public static Dialog handleError(Throwable error, BaseFragment fragment, boolean showDialog) {
        return createErrorDialog(error, fragment, showDialog);
    }

    /** The same as createErrorDialog(error, fragment, showDialog). */
    public static Dialog handle(Throwable error, BaseFragment fragment, boolean showDialog) {
        return createErrorDialog(error, fragment, showDialog);
    }

    /** The same as createErrorDialog(error, fragment, showDialog). */
    public static Dialog showErrorDialog(Throwable error, BaseFragment fragment, boolean showDialog) {
        return createErrorDialog(error, fragment, showDialog);
    }

    /** The same as createErrorDialog(error, context). */
    public static Dialog handle(Throwable error, Context context) {
        return createErrorDialog(error, context);
    }

    /** The same as createErrorDialog(error). */
    public static Dialog handle(Throwable error) {
        return createErrorDialog(error);
    }

    /** The same as createErrorDialog(error). */
    public static Dialog showError(Throwable error) {
        return createErrorDialog(error);
    }

    /** The same as createFailDialog(fail). */
    public static Dialog showFail(PosFail fail) {
        return createFailDialog(fail);
    }

    /**
     * The context may be null; createFailDialog then falls back to the current activity.
     */
    public static Dialog createErrorDialog(Throwable error, Context context) {
        final PosFail fail = PosFail.fromThrowable(error);
        return createFailDialog(fail, context);
    }


    /**
     * Passes no context, so the dialog is hosted by whatever activity Application reports as
     * current.
     */
    public static Dialog createErrorDialog(Throwable e) {
        return createErrorDialog(e, (Context) null);
    }


    /**
     * Resolves a usable context first, then branches on fail.type. Types without a dedicated
     * branch, and a payment-in-process fail that has no order id, end in a plain title-and-message
     * dialog.
     */
    public static Dialog createFailDialog(final PosFail fail, Context context) {
        // A null or finishing context is replaced by the current activity.
        if (context == null || ((BaseActivity) context).isFinishing()) {
            context = Application.getInstance().getCurrentActivity();
            if (context == null || ((BaseActivity) context).isFinishing()) {
                // With no usable activity, the failure is only toasted, prefixed by the
                // failed-to-show text, and null is returned.
                Toaster.showAlert(context, DeviceUtils.getString(R.string.failed_to_show_dialog) + "\n" +
                        fail.getErrorDescription(context).getDisplayText());
                return null;
            }
        }

        // These four types produce no UI at all and return null.
        if (fail.type == PosFailType.REOPEN_SHIFT_REQUIRED
                || fail.type == PosFailType.CASHIER_MUST_BE_ASSIGNED
                || fail.type == PosFailType.USER_IGNORE_RETRY_OPERATION
                || fail.type == PosFailType.USER_CANCEL_RETRY_OPERATION) {
            return null;
        } else if (fail.type == PosFailType.USER_CANCELS_OPERATION) {
            Toaster.showAlert(context, R.string.operation_is_canceled);
            return null;
        } else if (fail.type == PosFailType.HARDWARE_IS_NOT_CONFIGURED) {
            return PrintManager.createErrorDialog(context, fail);
        } else if (fail.type == PosFailType.MSPOS_FISCAL_SUM_MISMATCH) {
            // Fiscal sum mismatches are handed to the session's print module, which builds its own
            // dialog.
            return PosAccount.getSession().getPrintModule().showFailDialog(context, fail);
        } else if (fail.type == PosFailType.PAYMENT_IN_PROCESS) {
            // The order id travels in the fail's user info. If it is absent, control leaves the
            // if-chain and reaches the generic text dialog below.
            String orderId = (String) fail.getUserInfo("EXTRA_ORDER_ID");
            if (orderId != null) {
                return createPaymentInProcessDialog(context, fail, orderId);
            }
        } else if (fail.type == PosFailType.ENDPOINT_NOT_FOUND) {
            return AlertDialogHelper.showUpdateAppDialog(fail, context);
        }
        final ErrorMessage errorMessage = fail.getErrorDescription(context);
        return AlertDialogHelper.showTextDialog(context, errorMessage.title, errorMessage.message);
    }


    /**
     * Builds a non-cancelable dialog offering cancel, abort payment and complete transaction for
     * the given order.
     */
    private static Dialog createPaymentInProcessDialog(
            Context context, PosFail fail, final String orderId) {
        if (context == null) {
            return null;
        }
        final ErrorMessage message = fail.getErrorDescription(context);
        // the same dialog is not shown again within 10 seconds
        if (dialogShowing && SystemClock.elapsedRealtime() - lastDialogTime < 10000L) {
            Toaster.showAlert(context, context.getString(R.string.dialog_suppressed) + "\n" + message.getDisplayText());
            return null;
        }
        // Time and flag are stamped before building, so a second fail arriving meanwhile is
        // suppressed.
        lastDialogTime = SystemClock.elapsedRealtime();
        dialogShowing = true;
        // The neutral button does nothing but clear dialogShowing.
        final DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(context).setCancelable(false)
                .setNeutralButton(R.string.cancel_button_text, (dialog, which) -> clearDialogFlagOnCancel(dialog, which));
        // An empty title or message is left unset.
        if (!TextUtils.isEmpty(message.title)) {
            builder.setTitle(message.title);
        }
        if (!TextUtils.isEmpty(message.message)) {
            builder.setMessage(message.message);
        }
        // Abort goes through a confirmation first; complete resubmits the payment for this order
        // id.
        builder.setNegativeButton(R.string.abort_payment, (dialog, which) -> confirmAbortPayment(context, orderId, dialog, which))
                .setPositiveButton(R.string.complete_transaction, (dialog, which) -> completeTransaction(orderId, dialog, which));
        return builder.show();
    }


    private static void clearDialogFlagOnCancel(DialogInterface dialog, int which) {
        dialogShowing = false;
    }


    /**
     * Confirming runs abortPayment; the second callback only clears dialogShowing.
     */
    private static void confirmAbortPayment(Context context, String orderId, DialogInterface dialog, int which) {
        AlertDialogHelper.showConfirmDialogById(context, R.string.abort_payment,
                () -> abortPayment(context, orderId), (dialog1, which1) -> clearDialogFlag(dialog1, which1));
    }


    /**
     * Clears the flag first, so even with no session the payment dialog is no longer suppressed.
     */
    private static void abortPayment(Context context, String orderId) {
        dialogShowing = false;
        PosSession session = PosAccount.getSession();
        if (session == null) {
            Toaster.showAlert(context, R.string.unexpected_error_occurred);
            return;
        }
        session.getTerminalModule().cancelPayment(orderId);
    }


    private static void clearDialogFlag(DialogInterface dialog, int which) {
        dialogShowing = false;
    }


    /**
     * Clears the flag, then resubmits a payment transaction that carries only the order id. The
     * Single is observed on the Android main thread, and the complete-transaction text serves as
     * both the error-handler label and the operation label.
     */
    private static void completeTransaction(String orderId, DialogInterface dialog, int which) {
        dialogShowing = false;

        RequestTransaction.TransactionPaymentInfo orderPaymentInfo = new RequestTransaction.TransactionPaymentInfo();
        orderPaymentInfo.orderId = orderId;
        final String text = DeviceUtils.getString(R.string.complete_transaction);
        // Success shows a success toast. A failure reaches onPaymentError, which logs it and shows
        // an error dialog on the current activity.
        RxHelper.supplyWithErrorHandling(() -> createPaymentObservable(orderPaymentInfo, orderId),
                PrintManager.createDialogErrorHandler(null, false, true,
                        text), text, rx.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(response -> onPaymentComplete((BaseResponse) response), error -> onPaymentError((Throwable) error));
    }


    /**
     * Builds the Retrofit call that saves the payment transaction through the order module, with
     * the order id as execution context.
     */
    private static Call createPaymentCall(
            RequestTransaction.TransactionPaymentInfo orderPaymentInfo,
            String orderId,
            PosSession session) {
        return session.getOrderModule().getService().savePaymentTransaction(orderPaymentInfo,
                ExecutionContext.orderId(orderId));
    }


    /**
     * ApiCallback.observeForTerminal supplies the session that is used to build the call.
     */
    private static Single createPaymentObservable(RequestTransaction.TransactionPaymentInfo orderPaymentInfo,
                                             String orderId) {
        return ApiCallback.observeForTerminal(session -> createPaymentCall(orderPaymentInfo, orderId, session));
    }


    private static void onPaymentComplete(BaseResponse response) {
        Toaster.showSuccess();
    }


    private static void onPaymentError(Throwable e) {
        AppLogger.logException(e);
        createErrorDialog(e);
    }


    /**
     * Stricter than the Throwable variant: the fragment must both have a view and be added,
     * because its context hosts the dialog.
     */
    public static Dialog createFailDialog(PosFail fail, BaseFragment fragment, boolean showDialog) {

        if (fragment.hasView() && fragment.isAdded()) {
            final Dialog dialog = createFailDialog(fail, fragment.getContext());
            if (showDialog) {
                fragment.processDialog(dialog);
            }
            return dialog;
        }
        return null;
    }


    /**
     * Gives the title and message without showing anything; the Context overload below does the
     * same.
     */
    public static ErrorMessage describeError(Throwable error, BaseFragment fragment) {
        final PosFail fail = PosFail.fromThrowable(error);
        return fail.getErrorDescription(fragment.getContext());
    }


    public static ErrorMessage describeError(Throwable error, Context context) {
        final PosFail fail = PosFail.fromThrowable(error);
        return fail.getErrorDescription(context);
    }


    public static Dialog createFailDialog(PosFail fail) {
        return createFailDialog(fail, (Context) null);
    }


    /**
     * Posts showUpdatePopup to the UI thread when the in-memory last-popup time is within the last
     * minute or the app is visible. showUpdatePopup then applies the one-minute throttle against
     * the stored time. For example, with the app hidden and the last popup two minutes ago,
     * nothing is posted.
     */
    public static void checkUpdatePopup() {
        if (Clock.currentTimeMillis() - lastUpdatePopupTime <= DateUtils.MINUTE_IN_MILLIS || AppVisibility.isVisible()) {
            ThreadUtils.postOnUiThread(() -> showUpdatePopup());
        }
    }


    private static void showUpdatePopup() {
        // The stored setting replaces the in-memory value before the check.
        lastUpdatePopupTime = AppSettings.getLongSetting("last_update_popup", 0L);
        // Shows again only once more than a minute has passed since the stored time: 90 s later it
        // shows, 30 s later it does not.
        if (Clock.currentTimeMillis() - lastUpdatePopupTime > DateUtils.MINUTE_IN_MILLIS) {
            final Dialog dialog = AlertDialogHelper.showUpdateAppDialog((PosFail) null, (Context) null);
            // The time is stored only when a dialog was actually created, so a call that produced
            // no dialog does not start a new one-minute wait.
            if (dialog != null) {
                AppSettings.putLongSetting("last_update_popup", Clock.currentTimeMillis());
            }
        }
    }


    /**
     * Resolves the fail on the calling thread and shows a plain message toast on the UI thread.
     * With skipNoNetworkErros true, NO_NETWORK failures are dropped silently.
     */
    public static void showErrorMessage(Throwable error, boolean skipNoNetworkErros) {
        final PosFail fail = PosFail.fromThrowable(error);
        if (fail.isType(PosFailType.NO_NETWORK) && skipNoNetworkErros) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> showErrorMessageNow(fail));
    }


    private static void showErrorMessageNow(final PosFail fail) {
        Toaster.showMessage((Context) null, fail.getErrorDescription((Context) null).getDisplayText());
    }


    /**
     * Works like showErrorMessage but shows an alert toast instead of a plain message.
     */
    public static void showErrorAlert(Throwable error, boolean skipNoNetworkErros) {
        final PosFail fail = PosFail.fromThrowable(error);
        if (fail.isType(PosFailType.NO_NETWORK) && skipNoNetworkErros) {
            return;
        }
        ThreadUtils.runOnUiThread(() -> showErrorAlertNow(fail));
    }


    private static void showErrorAlertNow(final PosFail fail) {
        Toaster.showAlert((Context) null, fail.getErrorDescription((Context) null).getDisplayText());
    }
}
