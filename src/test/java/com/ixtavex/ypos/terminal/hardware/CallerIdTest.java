package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.hardware.usb.UsbConstants;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.R;
import com.ixtavex.ypos.terminal.core.ServerEndpoints;
import com.ixtavex.ypos.terminal.hardware.activities.SimpleFragmentActivity;
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerManager;
import com.ixtavex.ypos.terminal.floatcaller.FloatCallerState;
import com.ixtavex.ypos.terminal.hardware.cideasy.CidEasyCallerId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import devices.usb.CidEasyBox;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {UsbTestDevices.ShadowBulkConnection.class, UsbTestDevices.ShadowBulkRequest.class})
public class CallerIdTest {

    /**
     * A call on the CID Easy box, picked as caller ID on the hardware screen (a server of the region
     * that offers it), reaches the caller pop-up's calls, its leading
     * zero dropped; picking no caller ID afterwards disconnects the box.
     */
    @Test
    public void cidEasyCallReachesTheCallerPopUp() throws Exception {
        PosBackend.login("cashier", "cashier1");
        CidEasyBox box = new CidEasyBox();
        UsbTestDevices.attach(box, 0x1234, 1, UsbConstants.USB_CLASS_VENDOR_SPEC);
        FloatCallerManager calls = FloatCallerManager.Companion.getInstance();
        CidEasyCallerId cidEasy = CidEasyCallerId.Companion.getInstance();
        ServerEndpoints.Endpoint here = ServerEndpoints.getSelected();
        ServerEndpoints.setSelected(new ServerEndpoints.Endpoint(2, here.nameResId, here.authUrl, here.orderUrl, here.terminalUrl,
                here.kitchenUrl, here.imageUrl, here.apiVersion, here.phoneCode, here.countryCode, here.city, here.currency));
        try {
            SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class).setup().get();
            Screen.tapRow(activity.findViewById(R.id.settings_recycler_view), activity.getString(R.string.caller_id), null);
            Screen.pick("Cid Easy");
            box.ring('A', "12151045", "0447700900002");
            Screen.await(() -> calls.getState() instanceof FloatCallerState.HaveCalls
                    && ((FloatCallerState.HaveCalls) calls.getState()).getCalls().stream()
                    .anyMatch(call -> call.getInitialPhone().equals("447700900002")));
            Screen.await(() -> !box.answers().isEmpty()); // the box's reader answers after it has handed the call on
            assertEquals("DCK", box.answers().get(0));
        } finally {
            HardwareRegister.selectCallerId(null);
            // the call stays in the manager (a singleton): its floating view would cover the next tests' screens
            if (calls.getState() instanceof FloatCallerState.HaveCalls) ((FloatCallerState.HaveCalls) calls.getState()).getCalls().forEach(calls::removeCall);
            PosBackend.select();
        }
        assertFalse(cidEasy.isConnected());
    }
}
