// Stand-in for the SmartSkyPos card terminal service (com.skytech.smartskypos): a simulated
// terminal bound in place of the real service. It approves a payment up to its limit and declines
// one above it; it cancels only a payment it approved and has not cancelled yet (by its RRN). It
// keeps what it approved for the end-of-day reconciliation and reports its states to the callback.
package standin;

import com.skytech.smartskyposlib.ISmartSkyPos;
import com.skytech.smartskyposlib.ReconciliationResult;
import com.skytech.smartskyposlib.ServiceResult;
import com.skytech.smartskyposlib.State;
import com.skytech.smartskyposlib.StateCallback;
import com.skytech.smartskyposlib.TransactionParams;
import com.skytech.smartskyposlib.TransactionResult;

import android.os.RemoteException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartSkyPosTerminal extends ISmartSkyPos.Stub {
    private final BigDecimal limit;
    private StateCallback callback;
    private int nextRrn = 100000;
    public final List<TransactionResult> log = new ArrayList<>();
    /** The RRNs of the approved payments that may still be cancelled. */
    private final Set<String> cancellable = new HashSet<>();

    public SmartSkyPosTerminal(BigDecimal limit) {
        this.limit = limit;
    }

    @Override
    public int getState() {
        return State.READY.code;
    }

    @Override
    public void registerStateCallback(StateCallback callback) {
        this.callback = callback;
    }

    private TransactionResult operation(String type, TransactionParams params, String refusal)
            throws RemoteException {
        if (callback != null) callback.onStateChanged(State.DATA_EXCHANGE.code, "Data exchange");
        TransactionResult result = new TransactionResult();
        result.type = type;
        result.amount = params.amount;
        result.datetime = new Date();
        result.rc = "00";
        result.message = "Approved";
        result.rrn = String.valueOf(nextRrn++);
        result.alternativeRrn = result.rrn;
        result.rrnOriginal = params.rrn;
        if (refusal != null) {
            result.rc = "99";
            result.message = refusal;
            if (callback != null) callback.onStateChanged(State.DONE.code, refusal);
            return result;
        }
        result.authCode = "A" + result.rrn.substring(2);
        result.merchantId = "MERCHANT1";
        result.terminalId = "TERM0001";
        result.pan = "************1234";
        result.bin = "400000";
        result.paySysName = "VISA";
        result.slip = type + "\nAMOUNT " + params.amount + "\nRRN " + result.rrn + "\nAPPROVED";
        log.add(result);
        if (callback != null) callback.onStateChanged(State.DONE.code, "Approved");
        return result;
    }

    @Override
    public TransactionResult payment(TransactionParams params) throws RemoteException {
        // In this stub, a payment is approved or declined only by comparing the amount with the
        // limit, without reading any card. A real terminal service reads the card before it
        // reports a result.
        TransactionResult result = operation("PAYMENT", params,
                params.amount.compareTo(limit) > 0 ? "Declined: over the limit" : null);
        if ("00".equals(result.rc)) cancellable.add(result.rrn);
        return result;
    }

    @Override
    public TransactionResult cancel(TransactionParams params) throws RemoteException {
        return operation("CANCEL", params,
                cancellable.remove(params.rrn) ? null : "Declined: no such payment");
    }

    @Override
    public ReconciliationResult reconciliation() {
        ReconciliationResult result = new ReconciliationResult();
        result.rc = "00";
        result.rrn = String.valueOf(nextRrn++);
        result.transactionLog.addAll(log);
        log.clear();
        cancellable.clear();
        return result;
    }

    @Override
    public ServiceResult activation() {
        return new ServiceResult(0, "Activated");
    }

    @Override
    public ServiceResult initialization() {
        return new ServiceResult(0, "Initialized");
    }

    @Override
    public ServiceResult testHostConnection() {
        return new ServiceResult(0, "Host reachable");
    }

    @Override
    public void cancelCardReading() {
    }
}
