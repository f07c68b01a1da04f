/*
 * Readiness check with command bytes 0,1 and a 1000 timeout. handleResponse turns the two status
 * bytes of a valid frame into a ReadyResultCode. complete passes READY_SUCCESS with the empty
 * result to onComplete and sends any other code to onError.
 */
package payload;

import com.mirelor.wrapper.sdk.callback.ReadyCallback;
import com.mirelor.wrapper.sdk.result.ReadyResultCode;

import frame.FrameType;
import frame.MessageFrame;

public final class ReadyCommand extends Command {
    public final ReadyCallback readyCallback;
    public ReadyResultCode resultCode;
    public ReadyResultImpl result;

    public ReadyCommand(ReadyCallback readyCallback) {
        super(1000, true);
        this.readyCallback = readyCallback;
        // Defaults to READY_WRAPPER_REQUIRED, which complete reports when the frame was not valid.
        this.resultCode = ReadyResultCode.READY_WRAPPER_REQUIRED;
        this.result = new ReadyResultImpl();
        setCommand(new byte[]{0, 1});
        setNonce(new byte[4]);
        this.header = new byte[2];
    }

    @Override
    public void complete() {
        ReadyResultCode resultCode = this.resultCode;
        if(resultCode == ReadyResultCode.READY_SUCCESS) {
            this.readyCallback.onComplete(this.resultCode, this.result);
            return;
        }

        this.readyCallback.onError(resultCode);
    }

    @Override
    public void fail() {
        this.readyCallback.onError(ReadyResultCode.READY_MISSING_INFORMATION);
    }

    @Override
    public void handleResponse(byte[] frame) {
        if(MessageFrame.getType(frame) == FrameType.VALID) {
            byte[] status = MessageFrame.getStatus(frame);
            short postBytesBalance = ByteUtils.INSTANCE.bytesToShort(status);
            ByteUtils.INSTANCE.zero(status);
            this.resultCode = ReadyResultCode.Companion.valueOf(postBytesBalance);
        }
    }

    @Override
    public boolean canComplete() {
        return hasResponse();
    }
}
