/*
 * Handles the activity result of an identity verification flow for one customer. The result is
 * handled only if VerificationHelper claims the request code. On RESULT_OK with a non-empty
 * reference extra, it posts a VerificationRequest built from that reference and customer.cardNo.
 * On RESULT_CANCELED, it shows the parsed error, and a null intent gets its own message. customer
 * must be set before the result arrives; CheckInFragment.applyCustomer does that.
 */
package com.ixtavex.ypos.terminal.checkin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.ixtavex.ypos.terminal.common.util.AppLogger;
import com.ixtavex.ypos.terminal.common.util.Toaster;
import com.ixtavex.ypos.terminal.common.network.ErrorHandler;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelper;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelperHolder;
import com.ixtavex.ypos.terminal.core.api.TerminalApi;
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback;
import com.ixtavex.ypos.terminal.core.models.Customer;
import com.ixtavex.ypos.terminal.core.models.VerificationRequest;
import com.ixtavex.ypos.terminal.core.responses.BaseResponse;

import retrofit2.Call;
import rx.functions.Action1;

public class JumioResultHandler {

    /**
     * createVerificationCall reads cardNo from this field when the request is built.
     */
    public Customer customer;

    public void handleActivityResult(int requestCode, int resultCode, Intent resultIntent, Context context) {
        VerificationHelper helper = VerificationHelperHolder.getHelper();

        // A result the helper does not claim is ignored completely, with no toast.
        if (helper.handleActivityResult(requestCode, resultCode, resultIntent)) {
            helper = VerificationHelperHolder.getHelper();

            helper.start();

            if (resultIntent != null) {
                if (resultCode == Activity.RESULT_OK) {
                    Toaster.show(context, "Verification started. Please Wait.");

                    // The reference extra is keyed by the helper's provider name.
                    String data = resultIntent.getStringExtra(helper.getProviderName());

                    if (TextUtils.isEmpty(data)) {
                        Toaster.show(context, "Missing scan reference");
                        return;
                    }

                    // The call is created lazily inside the lambda; the response is only logged,
                    // and errors open an error dialog. Result codes other than OK and CANCELED
                    // show nothing.
                    ApiCallback.observe(() -> createVerificationCall(data))
                        .subscribe(JumioResultHandler::logVerificationResponse, (Action1<Throwable>) ErrorHandler::createErrorDialog);
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    Toaster.show(context, "Verification failed.\n" + helper.parseResult(resultIntent)
                        .getErrorDescription(null).getDisplayText());
                }
            }
            else {
                Toaster.show(context, "No data was returned by Jumio");
            }
        }
    }

    private Call<BaseResponse<Object>> createVerificationCall(String data) {
        return ((TerminalApi) com.ixtavex.ypos.terminal.auth.PosAccount.getSession().getCoreModule().getApi())
            .beginJumioIdentityVerification(new VerificationRequest(data, customer.cardNo));
    }

    /**
     * The response body is ignored; only a fixed debug line is logged.
     */
    private static void logVerificationResponse(BaseResponse baseResponse) {
        AppLogger.logDebug("Communicator", "beginJumioIdentityVerificationProcess");
    }
}
