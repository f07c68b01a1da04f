package com.ixtavex.ypos.terminal.order;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.ui.base.BaseFragment;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.DialogHelper;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.util.Utilities;
import com.ixtavex.ypos.terminal.core.PosSession;
import com.ixtavex.ypos.terminal.core.api.OrderApi;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.ExecutionContext;
import com.ixtavex.ypos.terminal.core.models.ReportType;
import com.ixtavex.ypos.terminal.core.models.SendReportRequest;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import retrofit2.Call;
import rx.functions.Func1;

/**
 * Sends an order or a report to an email address typed by the user. OK is enabled only while the
 * address passes isValidEmail.
 */
public class EmailReportDialog {

    private AlertDialog dialog;
    private String email;
    private final BaseFragment host;
    /**
     * Set by setOrderId or setReport, and the later call wins. One of the two must be called
     * before OK is pressed.
     */
    private Func1<PosSession, Call<BaseResponse<Object>>> requestFactory;


    public EmailReportDialog(BaseFragment host) {
        this.host = host;
    }


    public void show() {
        Context context = host.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.sendemail_d, null);
        EditText editEmail = (EditText) layout.findViewById(R.id.email_edit);
        editEmail.addTextChangedListener(new EmailTextWatcher());
        dialog = new DialogHelper.DialogBuilder(context)
                .setTitleResId(R.string.send_email)
                .setCustomView(layout)
                .setWidth(240)
                .setPositiveButton(R.string.ok_button_text, (dialog1, which) -> sendEmail(editEmail, dialog1, which))
                .setNegativeButton(R.string.cancel_button_text, EmailReportDialog::doNothing)
                .setOnCancelListener(d -> onCancelled(d))
                .setOnDismissListener(d -> onDismissed(d))
                .create();
        dialog.show();
        host.processDialog(dialog);
        // OK can only be looked up after show(). It is disabled before the saved address is filled
        // in, so the watcher re-enables it only if that address is valid.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        String lastEmail = AppSettings.getStringSetting("last_send_email", null);
        if (!Utilities.isEmptyText(lastEmail)) {
            editEmail.setText(lastEmail);
        }
    }

    private void sendEmail(EditText editEmail, DialogInterface dialog1, int which) {
        email = editEmail.getText().toString();
        host.hackyCloseKeyboard();
        // The address is remembered before sending, whether or not the send succeeds.
        AppSettings.setStringSetting("last_send_email", email);
        // email is assigned above before subscribing because both request builders read the field
        // when the request is created.
        host.addSub(ApiCallback.observeForTerminal(requestFactory)
                .subscribe(
                        EmailReportDialog::onSent,
                        EmailReportDialog::onSendError
                ));
    }

    private static void onSent(BaseResponse baseResponse) {
        Toaster.showMessage(null, R.string.done);
    }

    private static void onSendError(Throwable throwable) {
        AppLogger.logException(throwable);
        ErrorHandler.createErrorDialog(throwable);
    }

    private void onCancelled(DialogInterface dialogInterface) {
        host.hackyCloseKeyboard();
    }

    private void onDismissed(DialogInterface dialogInterface) {
        host.hackyCloseKeyboard();
    }


    /**
     * Empty or null text is rejected before the pattern check.
     */
    public static boolean isValidEmail(CharSequence email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }


    public EmailReportDialog setOrderId(String orderId) {
        requestFactory = s -> requestOrderEmail(orderId, s);
        return this;
    }

    private Call requestOrderEmail(String orderId, PosSession session) {
        return ((OrderApi) session.getOrderModule().getApi()).sendOrderEmail(new Object(), orderId, email, ExecutionContext.orderId(orderId));
    }

    public EmailReportDialog setReport(String reportId, ReportType type) {
        requestFactory = s -> requestReportEmail(reportId, type, s);
        return this;
    }

    private Call requestReportEmail(String reportId, ReportType type, PosSession s) {
        return ((TerminalApi) s.getApi()).sendReport(new SendReportRequest(reportId, email, type));
    }


    private static void doNothing(DialogInterface dialog, int which) {

    }


    private class EmailTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isValidEmail(s.toString()));
        }
    }
}
