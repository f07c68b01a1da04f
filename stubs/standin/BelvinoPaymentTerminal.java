// Stand-in for the Belvino OS payment terminal (a device, not rebuilt): the business service that the
// app binds to find the terminal (with its session service), and the payment app behind the intent COLLECT_PAYMENT. answer(request)
// reads the Payment asked for and gives the result intent the app would get back: a sale (amount plus
// tip, in minor units) up to the limit is COMPLETED under the reference id asked for, above it FAILED;
// a non-referenced credit is REFUNDED while the sales taken cover it, else FAILED.
package standin;

import android.content.Intent;

import co.belvino.os.model.Payment;
import co.belvino.os.model.PaymentStatus;
import co.belvino.os.services.v1.IBelvinoBusinessService;
import co.belvino.os.services.v1.IBelvinoSessionService;

public final class BelvinoPaymentTerminal extends IBelvinoBusinessService.Stub {
    public static final String ACTION = "belvino.intent.action.COLLECT_PAYMENT";

    public final IBelvinoSessionService.Stub session = new IBelvinoSessionService.Stub() { };
    private final long limit;
    private long taken;

    public BelvinoPaymentTerminal(long limit) {
        this.limit = limit;
    }

    public Intent answer(Intent request) {
        Payment asked = request.getParcelableExtra("PAYMENT");
        Payment result = new Payment();
        result.currency = asked.currency;
        result.amount = asked.amount;
        result.tipAmount = asked.tipAmount;
        result.referenceId = asked.referenceId;
        long total = asked.amount + asked.tipAmount;
        if (asked.nonReferencedCredit) {
            result.status = total <= taken ? PaymentStatus.REFUNDED : PaymentStatus.FAILED;
            if (result.status == PaymentStatus.REFUNDED) taken -= total;
        } else {
            result.status = total <= limit ? PaymentStatus.COMPLETED : PaymentStatus.FAILED;
            if (result.status == PaymentStatus.COMPLETED) taken += total;
        }
        result.notes = result.status + " " + asked.currency + " " + total;
        return new Intent().putExtra("PAYMENT", result);
    }
}
