/*
 * Runs the operation described by the task's TransactionInputData. performTransaction builds the
 * device payment data and the protocol packet for the terminal's operation type, then sends both
 * with the response buffer to pclService. handleResult turns the buffer into a TransactionResult2
 * through ResultBuilder, adds the listener's data as the receipt, and routes the result to
 * callback.submitCard or callback.retry. setTerminal and setListener must be called before
 * execute, since both are dereferenced without checks.
 */
package app.task;

import com.alnolix.pclservice.ResponseData;
import com.alnolix.pclservice.TransactionData2;

import app.pos.ResultUtils;
import app.transaction.parse.ResultBuilder;
import app.pos.terminal.core.protocol.request.RequestBuilder;
import app.pos.transaction.TransactionResult2;

public class SendTransactionTask extends TransactionTask {

    private ResponseData result = new ResponseData();
    private byte[] buffer = new byte[5000];
    private long[] bufferLength = new long[1];

    @Override
    protected void onPostExecute(Boolean o) {
        handleResult(o);
    }

    public SendTransactionTask() {
        // bufferLength begins at the full 5000-byte capacity, as in the merchant-id task.
        bufferLength[0] = buffer.length;
    }

    @Override
    protected boolean performTransaction() {
        boolean isSuccess = false;
        if (pclService != null) {
            pclService.a(false);

            app.pos.device.RequestBuilder requestBuilder = new app.pos.device.RequestBuilder();
            TransactionData2 data = requestBuilder.buildPaymentRequest(terminal);

            RequestBuilder paymentSender = new RequestBuilder(terminal);
            byte[] paymentBytes = paymentSender.buildRequest(terminal.getOperationType());

            try {
                isSuccess = pclService.a(data, result, 0, paymentBytes, paymentBytes.length, buffer, bufferLength);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        return isSuccess;
    }

    protected void handleResult(Boolean isVisible) {
        if (isVisible) {
            TransactionResult2.Builder builder = new ResultBuilder().build(terminal.getOperationType(), buffer, bufferLength, listener);

            builder.setReceipt(listener.getData());

            TransactionResult2 transactionResult = builder.build();
            // Both checks must pass: a SUCCESS result code with a non-zero status still goes to
            // retry.
            if (result != null && result.getValue().equals(ResponseData.ResultCode.SUCCESS.toString()) && ResultUtils.isZeroCode(transactionResult.getStatusCode())) {
                callback.submitCard(transactionResult);
            } else {
                callback.retry(transactionResult);
            }
        }
    }

}
