/*
 * Runs one payment through UsbCardReader over a simulated USB terminal. UsbTestDevices attaches
 * the terminal object, and its shadow connection carries the reader's bulk transfers to it. Every
 * listener callback and the transaction result go into one queue, which the test reads in order:
 * devices found, started once permission is granted, the payment result, and then stopped.
 */
package ru.pelveno.cardreaderlib.reader;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import devices.usb.D200Terminal;
import ru.pelveno.cardreaderlib.callbacks.ReaderEventListener;
import ru.pelveno.cardreaderlib.model.TransactionRecord;
import ru.pelveno.cardreaderlib.readers.host.HostTransactionType;
import ru.pelveno.cardreaderlib.readers.host.TransactionCompletionData;
import ru.pelveno.cardreaderlib.types.OperationType;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevices.ShadowBulkConnection.class)
public class UsbCardReaderTest {

    /**
     * Listener events and the transaction result in arrival order; the timed polls wait for events
     * that arrive later.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void paymentGoesOutFramedAndItsResultComesBackAfterANakResend() throws Exception {
        D200Terminal terminal = new D200Terminal();
        UsbDevice device = UsbTestDevices.attach(terminal, 0x2fb8, 0x2200, UsbConstants.USB_CLASS_VENDOR_SPEC);
        UsbCardReader reader = UsbCardReader.create(RuntimeEnvironment.getApplication(), new ReaderEventListener() {
            public void onDevicesFound(HashMap<String, UsbDevice> usbDeviceList) { events.add(usbDeviceList.keySet()); }
            public void onStarted() { events.add("started"); }
            public void onStopped() { events.add("stopped"); }
            public void onError() { events.add("error"); }
        });
        reader.initDevices();
        // initDevices reports the found devices before returning, so this poll needs no wait; the
        // key set prints as the single device name in brackets.
        assertEquals("[" + device.getDeviceName() + "]", events.poll().toString());
        reader.requestPermission(device.getDeviceName());
        // Permission is granted through the broadcast the reader listens for, with the granted
        // flag set; idling the main looper delivers it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.example.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
        assertEquals("started", events.poll(5, TimeUnit.SECONDS));

        // The terminal damages the next frame it receives, so the result below arrives only if the
        // reader resends after the terminal rejects that frame.
        terminal.damageNext(1);
        TransactionRecord record = new TransactionRecord();
        // The expected values all follow from the 15000 in track 2: the approval code is that
        // number padded to six digits, "015000", and the receipt line repeats it.
        record.setTrack2("15000");
        record.setTransactionType(OperationType.PAYMENT);
        // The result goes to the same queue as the listener events.
        reader.setHandlerForTransaction(record, events::add);
        TransactionCompletionData result = (TransactionCompletionData) events.poll(5, TimeUnit.SECONDS);
        assertEquals(0, result.getResultCode());
        assertEquals("015000", result.getAuthorizationCode());
        assertEquals("RRN000000001", result.getRrn());
        assertEquals(D200Terminal.TERMINAL_ID, result.getTerminalNumber());
        assertEquals(HostTransactionType.PAYMENT, result.getTransactionTypeHostReader());
        assertEquals("SALE 15000 APPROVED\n", result.getReceipt());

        reader.stopOperation();
        // Stopping is confirmed through the listener's onStopped.
        assertEquals("stopped", events.poll(5, TimeUnit.SECONDS));
    }
}
