/*
 * Setup request with command bytes 0,2 and a 2000 timeout. It reports a status-mapped
 * SetupResultCode through a callback that must be assigned after construction.
 */
package payload;

import com.mirelor.wrapper.sdk.callback.SetupCallback;
import com.mirelor.wrapper.sdk.result.SetupResult;
import com.mirelor.wrapper.sdk.result.SetupResultCode;

import frame.FrameType;
import frame.MessageFrame;

public final class SetupCommand extends Command {
    public SetupCallback callback;
    public SetupResultCode resultCode;
    public SetupResult result;

    public SetupCommand() {
        super(2000, true);
        // Stays SETUP_MISSING_INFORMATION when the frame is not valid, so complete then reports
        // that code through onError.
        this.resultCode = SetupResultCode.SETUP_MISSING_INFORMATION;
        this.result = new SetupResultImpl();
        setCommand(new byte[]{0, 2});
        setNonce(new byte[4]);
    }

    @Override
    public void complete() {
        if(this.resultCode == SetupResultCode.SETUP_SUCCESS) {
            // Only SETUP_SUCCESS reaches onComplete; every other mapped code goes to onError.
            this.callback.onComplete(this.resultCode, this.result);
            return;
        }

        this.callback.onError(this.resultCode);
    }

    @Override
    public void fail() {
        this.callback.onError(SetupResultCode.SETUP_MISSING_INFORMATION);
    }

    @Override
    public void handleResponse(byte[] frame) {
        if(MessageFrame.getType(frame) == FrameType.VALID) {
            byte[] status = MessageFrame.getStatus(frame);
            short postBytesBalance = ByteUtils.INSTANCE.bytesToShort(status);
            ByteUtils.INSTANCE.zero(status);
            this.resultCode = SetupResultCode.Companion.valueOf(postBytesBalance);
        }
    }

    @Override
    public boolean canComplete() {
        // A SetupCommand with no callback is not sent; sendCommand removes it and calls fail
        // instead.
        return hasResponse() && this.callback != null;
    }
}
