package ru.pelveno.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import devices.usb.D200Terminal;
import ru.pelveno.terminal.model.TerminalId;
import ru.pelveno.terminal.model.TransactionReceipt;
import ru.pelveno.terminal.model.TransactionRequest;
import ru.pelveno.terminal.protocol.TransactionType;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevices.ShadowBulkConnection.class)
public class CardReaderManagerTest {

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void paymentGoesOutFramedAndItsReceiptComesBackAfterANakResend() throws Exception {
        D200Terminal terminal = new D200Terminal();
        UsbDevice device = UsbTestDevices.attach(terminal, 0x2fb8, 0x2200, UsbConstants.USB_CLASS_VENDOR_SPEC);
        CardReaderManager manager = new CardReaderManager(new ReaderCallback() {
            public void onConnected() { events.add("connected"); }
            public void onSessionEvent(TerminalId deviceInfo) { events.add(deviceInfo); }
            public void onPacket(TransactionReceipt response) { events.add(response); }
            public void onError2() { events.add("error"); }
            public void onDisconnected() { events.add("disconnected"); }
        });
        manager.init();
        manager.connect(device, (UsbManager) RuntimeEnvironment.getApplication().getSystemService("usb"));
        assertEquals("connected", events.poll(5, TimeUnit.SECONDS));

        terminal.damageNext(1);
        manager.dispatch(new TransactionRequest(15000, TransactionType.PAYMENT, null));
        TransactionReceipt receipt = (TransactionReceipt) events.poll(5, TimeUnit.SECONDS);
        assertEquals(0, receipt.getResultCode());
        assertTrue(receipt.isApproved());
        assertEquals("015000", receipt.getAuthCode());
        assertEquals(D200Terminal.TERMINAL_ID, receipt.getTerminalId());
        assertEquals("RRN000000001", receipt.getRetrievalReference());

        manager.disconnect();
        assertEquals("disconnected", events.poll(5, TimeUnit.SECONDS));
    }
}
