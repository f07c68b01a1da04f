// Stand-in for the SmartSkyPos card terminal service (com.skytech.smartskypos): a simulated
// terminal bound in place of the real service. It approves every payment and cancellation,
// keeps them for the end-of-day reconciliation and reports its states to the callback.
package standin;

import com.skytech.smartskyposlib.ISmartSkyPos;
import com.skytech.smartskyposlib.ReconciliationResult;
import com.skytech.smartskyposlib.ServiceResult;
import com.skytech.smartskyposlib.State;
import com.skytech.smartskyposlib.StateCallback;
import com.skytech.smartskyposlib.TransactionParams;
import com.skytech.smartskyposlib.TransactionResult;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmartSkyPosTerminal extends ISmartSkyPos.Stub {
    private StateCallback callback;
    private int nextRrn = 100000;
    public final List<TransactionResult> log = new ArrayList<>();

    @Override
    public int getState() {
        return State.READY.code;
    }

    @Override
    public void registerStateCallback(StateCallback callback) {
        this.callback = callback;
    }

    private TransactionResult operation(String type, TransactionParams params) throws RemoteException {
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
        return operation("PAYMENT", params);
    }

    @Override
    public TransactionResult cancel(TransactionParams params) throws RemoteException {
        return operation("CANCEL", params);
    }

    @Override
    public ReconciliationResult reconciliation() {
        ReconciliationResult result = new ReconciliationResult();
        result.rc = "00";
        result.rrn = String.valueOf(nextRrn++);
        result.transactionLog.addAll(log);
        log.clear();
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
