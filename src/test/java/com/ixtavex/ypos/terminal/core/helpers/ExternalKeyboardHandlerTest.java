package com.ixtavex.ypos.terminal.core.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.InputDevice;
import android.view.KeyEvent;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.common.util.AppSettings;
import com.ixtavex.ypos.terminal.common.util.NotificationCenter;
import com.ixtavex.ypos.terminal.main.activities.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** A barcode scanner typing as an external keyboard: its keys up to Enter become one barcode read. */
@RunWith(RobolectricTestRunner.class)
public class ExternalKeyboardHandlerTest {
    private final List<Object> reads = new ArrayList<>();
    private final NotificationCenter.NotificationObserver observer = (id, args) -> reads.add(args[0]);

    @After
    public void scannerOff() {
        AppSettings.setBarcodeScannerMsrEnabled(false);
        NotificationCenter.getInstance().removeObserver(observer, NotificationCenter.BARCODE_READ);
    }

    @Test
    public void scannerKeysBecomeABarcodeRead() throws Exception {
        PosBackend.login("cashier", "cashier1");
        MainActivity activity = PosBackend.open(null).get();
        AppSettings.setBarcodeScannerMsrEnabled(true);
        NotificationCenter.getInstance().addObserver(observer, NotificationCenter.BARCODE_READ);
        InputDevice scanner = ShadowInputDevice.makeInputDeviceNamed("scanner");
        shadowOf(scanner).setVendorId(0x05e0);
        int[] keys = {KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER};
        for (int key : keys) {
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                KeyEvent event = new KeyEvent(0, 0, action, key, 0);
                shadowOf(event).setDevice(scanner);
                assertTrue(activity.dispatchKeyEvent(event));
            }
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(List.of("4012"), reads);
    }
}
