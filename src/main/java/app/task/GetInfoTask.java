/*
 * Background task that passes two 4-byte arrays to pclService.a, stores them as text in a
 * DeviceInfo2 even if the call fails, and on the UI thread hands that object to
 * callback.submitReceipt. When the call returned false or no service was set, it calls
 * callback.ensureReady instead.
 */
package app.task;

import app.pos.transaction.DeviceInfo2;

public class GetInfoTask extends TransactionTask {

    private DeviceInfo2 info = new DeviceInfo2();

    @Override
    protected void onPostExecute(Boolean o) {
        handleResult(o);
    }

    @Override
    protected boolean performTransaction() {
        byte[] unitId = new byte[4];
        byte[] appId = new byte[4];
        boolean isSuccess = false;
        if (pclService != null) {
            isSuccess = pclService.a(unitId, appId);

            info.setAddress(helper.toText(unitId));
            info.setName(helper.toText(appId));
        }
        return isSuccess;
    }

    protected void handleResult(Boolean isVisible) {
        if (isVisible) {
            callback.submitReceipt(info);
        } else {
            callback.ensureReady();
        }
    }
}
