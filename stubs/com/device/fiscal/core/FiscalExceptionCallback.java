// Stand-in for the Multisoft FiscalCore AIDL (com.device.fiscal.core.FiscalExceptionCallback),
// which no registry serves: the service reports a failed call's error through this callback.
package com.device.fiscal.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface FiscalExceptionCallback extends IInterface {
    void HandleException(int err, String msg, int exterr, String trace);

    abstract class ExceptionCallbackStub extends Binder implements FiscalExceptionCallback {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
