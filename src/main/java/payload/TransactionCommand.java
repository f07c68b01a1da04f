/*
 * Transaction request with command bytes 0,3 and a 3000 timeout, built from TransactionData.
 * buildRequest packs type and amount into the payload before the shared layout is serialised.
 * handleResponse maps the status to a TransactionResultCode and exposes the reply payload as a
 * UTF-8 JSON result. complete sends only TRANSACTION_APPROVED to onComplete.
 */
package payload;

import com.mirelor.wrapper.sdk.callback.TransactionCallback;
import com.mirelor.wrapper.sdk.command.transaction.TransactionData;
import com.mirelor.wrapper.sdk.result.TransactionResult;
import com.mirelor.wrapper.sdk.result.TransactionResultCode;

import java.nio.charset.Charset;

import frame.FrameType;
import frame.MessageFrame;
import kotlin.collections.ArraysKt;

public final class TransactionCommand extends Command {
    public final TransactionCallback callback;
    public final TransactionData transactionData;
    public TransactionResultCode resultCode;
    public TransactionResult result;

    public TransactionCommand(TransactionData transactionData, TransactionCallback callback) {
        super(3000, true);
        this.transactionData = transactionData;
        this.callback = callback;
        this.resultCode = TransactionResultCode.TRANSACTION_MISSING_INFORMATION;
        this.result = new TransactionResultImpl();
        setCommand(new byte[]{0, 3});
        setNonce(new byte[4]);
    }

    @Override
    public void complete() {
        if(this.resultCode == TransactionResultCode.TRANSACTION_APPROVED) {
            this.callback.onComplete(this.resultCode, this.result);
            return;
        }

        this.callback.onError(this.resultCode);
    }

    @Override
    public void fail() {
        this.callback.onError(TransactionResultCode.TRANSACTION_MISSING_INFORMATION);
    }

    @Override
    public void handleResponse(final byte[] frame) {
        if(MessageFrame.getType(frame) != FrameType.VALID) {
            // An invalid frame is reported as INVALID_COMMAND_LENGTH rather than the
            // missing-information default.
            this.resultCode = TransactionResultCode.INVALID_COMMAND_LENGTH;
            return;
        }

        byte[] status = MessageFrame.getStatus(frame);
        short postBytesBalance = ByteUtils.INSTANCE.bytesToShort(status);
        ByteUtils.INSTANCE.zero(status);
        this.resultCode = TransactionResultCode.Companion.valueOf(postBytesBalance);
        // The reply payload replaces the request payload first, because the result object below
        // reads this.payload when it is created.
        this.setPayload(MessageFrame.getPayload(frame));
        this.result = new TransactionResult() {
            public String resultJson;

            {
                // The JSON is decoded once at construction, so later payload changes do not alter
                // it.
                Charset charset = kotlin.text.Charsets.UTF_8;
                this.resultJson = new String(TransactionCommand.this.payload, charset);
            }

            @Override
            public String getResultJson() {
                return this.resultJson;
            }
        };
    }

    @Override
    public byte[] buildRequest() {
        byte[] typeBytes = ByteUtils.INSTANCE.intToBytes(this.transactionData.getType());
        byte[] amountBytes = ByteUtils.INSTANCE.decimalToBytes(this.transactionData.getAmount());
        // The payload is the type bytes followed by the amount bytes. plus returns a new array, so
        // zeroing the two parts leaves the payload intact.
        this.setPayload(ArraysKt.plus(typeBytes, amountBytes));
        ByteUtils.INSTANCE.zero(typeBytes);
        ByteUtils.INSTANCE.zero(amountBytes);
        // The parent then prepends command, key, nonce, header and length.
        return super.buildRequest();
    }

    @Override
    public boolean canComplete() {
        return hasResponse();
    }
}
