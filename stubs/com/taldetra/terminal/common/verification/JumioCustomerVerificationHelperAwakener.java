// Stand-in for the Jumio ID verification (Netverify), an outside service that is not rebuilt, as the
// app's check-in reaches it: VerificationHelperHolder loads this class by name, and its loading
// registers the helper. submitToken starts the ID scan for a customer's card number as an activity
// for result, in the activity the app shows; the scan's answer carries its scan reference under the
// provider name, which the app's JumioResultHandler sends on to the POS back-end. There is no
// scanning screen: whoever stands for the customer answers that activity.
package com.taldetra.terminal.common.verification;

import android.app.Activity;
import android.content.Intent;

import com.ixtavex.ypos.terminal.common.application.Application;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelper;
import com.ixtavex.ypos.terminal.common.verification.VerificationHelperHolder;
import com.ixtavex.ypos.terminal.core.errors.PosFail;

public final class JumioCustomerVerificationHelperAwakener implements VerificationHelper {
    /** The ID scan's request code, its action, and the extras of its request and of its failure. */
    public static final int REQUEST_CODE = 0x1d5c;
    public static final String ACTION_SCAN = "com.jumio.netverify.SCAN";
    public static final String EXTRA_CUSTOMER_REFERENCE = "customerInternalReference";
    public static final String EXTRA_ERROR_MESSAGE = "errorMessage";

    static {
        VerificationHelperHolder.setHelper(new JumioCustomerVerificationHelperAwakener());
    }

    /** The card number whose scan was started last, until its result is taken. */
    private String pendingToken;

    @Override
    public void submitToken(String token) {
        Activity activity = Application.getInstance().getCurrentActivity();
        if (activity == null) throw new IllegalStateException("No screen to scan the ID in");
        pendingToken = token;
        activity.startActivityForResult(new Intent(ACTION_SCAN).putExtra(EXTRA_CUSTOMER_REFERENCE, token), REQUEST_CODE);
    }

    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
        return requestCode == REQUEST_CODE && pendingToken != null;
    }

    /** Ready for the next scan. */
    @Override
    public void start() {
        pendingToken = null;
    }

    @Override
    public PosFail parseResult(Intent intent) {
        String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
        return PosFail.fromString(message == null ? "The ID scan was cancelled" : message);
    }

    @Override
    public String getProviderName() {
        return "Jumio";
    }
}
