// Stand-in for the Multisoft FiscalCore AIDL (com.fiscal.driver.remote.ExceptionCallback), which
// no registry serves: the connection's own error callback, of the same shape as the core's.
package com.fiscal.driver.remote;

import com.device.fiscal.core.FiscalExceptionCallback;

public interface ExceptionCallback extends FiscalExceptionCallback {
    abstract class ExceptionCallbackStub extends FiscalExceptionCallback.ExceptionCallbackStub implements ExceptionCallback {
    }
}
