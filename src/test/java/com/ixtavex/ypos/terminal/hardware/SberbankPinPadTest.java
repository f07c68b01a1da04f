package com.ixtavex.ypos.terminal.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbManager;

import com.ixtavex.ypos.terminal.PosBackend;
import com.ixtavex.ypos.terminal.core.models.OrderContextForPinPad;
import com.ixtavex.ypos.terminal.core.models.PinPadLocalData;
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt;
import com.ixtavex.ypos.terminal.hardware.sb.SBPinPad;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.concurrent.TimeoutException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import devices.usb.D200Terminal;
import ru.pelveno.usb.UsbTestDevices;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbTestDevices.ShadowBulkConnection.class)
public class SberbankPinPadTest {

    private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";

    @After
    public void deselectThePinPad() {
        HardwareRegister.selectPinPad(null);
    }

    /**
     * The Sberbank pin pad (a D200 terminal on USB) takes a card sale with its slip, refunds it by the
     * sale's reference number and settles the day at the end of the shift.
     */
    @Test
    public void sberbankPinPadSaleRefundAndReconciliation() throws Exception {
        PinPadPaymentService pinPad = pinPadOn(new D200Terminal());
        PinPadLocalData paid = allowingUsb(pinPad.processPayment(tender(), new OrderContextForPinPad(null)));
        assertEquals("015000", paid.authCode);
        assertEquals("SALE 15000 APPROVED", paid.linesForPrintN.get(0).get(0));
        PinPadLocalData refunded = allowingUsb(pinPad.processRefund(paid, new OrderContextForPinPad(null)));
        assertEquals("REFUND 15000 APPROVED", refunded.linesForPrintN.get(0).get(0));
        allowingUsb(pinPad.onEndShift());
    }

    /** A refund of payment data without its reference number fails, and the host lets the terminal go. */
    @Test
    public void refundWithoutReferenceReleasesTheTerminal() throws Exception {
        Terminal terminal = new Terminal();
        PinPadPaymentService pinPad = pinPadOn(terminal);
        PinPadLocalData noReference = new PinPadLocalData();
        noReference.amount = new BigDecimal("150.00");
        assertThrows(AssertionError.class, () -> allowingUsb(pinPad.processRefund(noReference, new OrderContextForPinPad(null))));
        Screen.await(terminal::released);
    }

    /** A sale the customer leaves for more than 90 s times out, and the host lets the terminal go. */
    @Test
    public void unfinishedSaleTimesOutAndReleasesTheTerminal() throws Exception {
        Terminal terminal = new Terminal();
        terminal.waiting = true;
        PinPadPaymentService pinPad = pinPadOn(terminal);
        AssertionError unfinished = assertThrows(AssertionError.class, () -> allowingUsb(pinPad.processPayment(tender(), new OrderContextForPinPad(null))));
        assertEquals(TimeoutException.class, unfinished.getCause().getClass());
        Screen.await(terminal::released);
    }

    /** A D200 that notes when the host last read it; while waiting, its customer takes more than 90 s over a sale. */
    private static class Terminal extends D200Terminal {
        volatile boolean waiting;
        volatile long lastRead = System.nanoTime();

        @Override
        public int read(byte[] buffer, int offset, int length, int timeout) {
            lastRead = System.nanoTime();
            return super.read(buffer, offset, length, timeout);
        }

        @Override
        protected void receive(byte[] data) {
            if (waiting) ShadowSystemClock.advanceBy(Duration.ofSeconds(91)); else super.receive(data);
        }

        /** Whether the host has stopped reading (a reader reads at least every 200 ms). */
        boolean released() {
            return System.nanoTime() - lastRead > 1_000_000_000L;
        }
    }

    private static PinPadPaymentService pinPadOn(D200Terminal terminal) throws Exception {
        PosBackend.login("manager", "manager1");
        UsbTestDevices.attach(terminal, 0x2fb8, 0x2200, UsbConstants.USB_CLASS_VENDOR_SPEC);
        HardwareRegister.selectPinPad(SBPinPad.Companion.getInstance());
        return HardwareRegister.getPinPadPreferred(false);
    }

    private static RestaurantOrderReceipt.ReceiptTender tender() {
        RestaurantOrderReceipt.ReceiptTender tender = new RestaurantOrderReceipt.ReceiptTender();
        tender.tenderAmount = new BigDecimal("150.00");
        return tender;
    }

    /** Runs the operation, the user allowing the app the terminal each time the system asks. */
    private static <T> T allowingUsb(rx.Single<T> operation) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Object[] outcome = new Object[1];
        operation.subscribe(value -> outcome[0] = value, error -> outcome[0] = error);
        Object value = Screen.await(() -> {
            if (shadowOf(app).getRegisteredReceivers().stream().anyMatch(r -> r.intentFilter.hasAction(USB_PERMISSION))) {
                app.sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
            }
            return outcome[0];
        });
        if (value instanceof Throwable) throw new AssertionError((Throwable) value);
        @SuppressWarnings("unchecked") T result = (T) value;
        return result;
    }
}
