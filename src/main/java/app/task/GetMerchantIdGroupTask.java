/*
 * Background task that sends the terminal-id-group request and decodes the reply.
 * performTransaction builds an amount command and the REQUEST_TERMINAL_ID_GROUP packet, then
 * passes both with the response buffer to pclService. handleResult then decodes buffer and
 * bufferLength into a TransactionRequest2 and picks the callback from the ResponseData result
 * code. An AsyncTask instance runs once, so buffer and result belong to a single request.
 */
package app.task;

import com.alnolix.pclservice.ResponseData;
import com.alnolix.pclservice.TransactionData2;

import app.pos.core.util.protocol.message.ByteCodec;
import app.transaction.parse.ResponseDecoder;
import app.pos.terminal.core.protocol.request.RequestBuilder;
import app.pos.util.card.command.OperationType;
import app.pos.transaction.TransactionRequest2;

public class GetMerchantIdGroupTask extends TransactionTask{
    private ResponseData result = new ResponseData();
    private byte[] buffer = new byte[5000];
    private long[] bufferLength = new long[1];

    @Override
    protected void onPostExecute(Boolean o) {
        handleResult(o);
    }

    public GetMerchantIdGroupTask() {
        // bufferLength starts at the full buffer capacity, 5000, before it is passed to pclService
        // and later to the decoder.
        bufferLength[0] = buffer.length;
    }

    @Override
    protected boolean performTransaction() {
        boolean isSuccess = false;
        if (pclService != null) {
            pclService.a(false);

            app.pos.device.RequestBuilder requestBuilder = new app.pos.device.RequestBuilder();
            TransactionData2 data = requestBuilder.buildAmountCommand();

            // No terminal is needed, because this request type holds only the request-type item.
            RequestBuilder paymentSender = new RequestBuilder();
            byte[] paymentBytes = paymentSender.buildRequest(OperationType.REQUEST_TERMINAL_ID_GROUP);
            ByteCodec.logBytes(paymentBytes);
            try {
                isSuccess = pclService.a(data, result, 0, paymentBytes, paymentBytes.length, buffer, bufferLength);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
        return isSuccess;
    }

    protected void handleResult(Boolean isVisible) {
        // Nothing is reported to the callback when the transaction call returned false.
        if (isVisible) {
            ResponseDecoder builder = new ResponseDecoder();
            TransactionRequest2 request = builder.decode(buffer, bufferLength)
                    .build();

            if (result != null && result.getValue().equals(ResponseData.ResultCode.SUCCESS.toString())) {
                callback.submitError(request);
            } else {
                callback.finish();
            }
        }
    }

}
