/*
 * Runs a payment through CardReaderSession to a Bluetooth pin pad that talks to a locally bound
 * PclService. The test turns the shadow Bluetooth adapter on with one bonded device and makes
 * bindService to PclService return that service's binder, so the session talks to it in-process.
 * Session callbacks and the transaction result share one queue. The test expects devices to be
 * reported first, then the reader opened once a command chooses the device, then the payment
 * result.
 */
package ru.pelveno.reader.session;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.hardware.usb.UsbDevice;

import com.alnolix.pclservice.PclService;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ru.pelveno.cardreaderlib.model.TransactionRecord;
import ru.pelveno.cardreaderlib.reader.BaseCardReader;
import ru.pelveno.cardreaderlib.readers.host.TransactionCompletionData;
import ru.pelveno.cardreaderlib.types.OperationType;
import ru.pelveno.reader.session.listener.SessionListener;
import ru.pelveno.reader.session.model.ReaderType;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alnolix.pclutil") // its vendor JNI libraries load as no-ops
public class CardReaderSessionTest {

    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();

    @Test
    public void ingenicoPaymentRunsThroughThePclServiceAsTlv() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice pinPad = adapter.getRemoteDevice("54:7F:54:00:00:01");
        // The pin pad is offered as the only bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(pinPad));
        PclService service = Robolectric.setupService(PclService.class);
        // From here on, bindService for PclService's component connects with the binder of this
        // service instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PclService.class), service.onBind(null));

        CardReaderSession session = new CardReaderSession(app, new SessionListener() {
            public void onReaderReleased(BaseCardReader reader) { events.add("released"); }
            public void onReaderOpened(BaseCardReader reader) { events.add(reader); }
            public void onReaderFailed(BaseCardReader reader) { events.add("failed"); }
            public void onDevicesAttached(HashMap<String, UsbDevice> deviceList) { events.add("devices"); }
        });
        // Starting the session is expected to report devices before anything else.
        session.start(ReaderType.ICMP_UPOS);
        assertEquals("devices", next());
        // The reader is chosen by a command string of the device address and a label joined by " -
        // "; the session then opens it and reports it through onReaderOpened.
        session.sendCommand(pinPad.getAddress() + " - pin pad");
        BaseCardReader reader = (BaseCardReader) next();

        TransactionRecord record = new TransactionRecord();
        // Track 2 carries 2500, which comes back padded to six digits as the approval code
        // "002500" and in the receipt, here without a trailing newline.
        record.setTrack2("2500");
        record.setCardNumber("643");
        record.setTransactionType(OperationType.PAYMENT);
        reader.setHandlerForTransaction(record, events::add);
        TransactionCompletionData result = (TransactionCompletionData) next();
        assertEquals(0, result.getResultCode());
        assertEquals("002500", result.getAuthorizationCode());
        assertEquals(PclService.TERMINAL_ID, result.getTerminalNumber());
        assertEquals("VISA", result.getPaymentSystemName());
        assertEquals("SALE 2500 APPROVED", result.getReceipt());
    }

    private Object next() throws InterruptedException {
        // Waits up to 500 rounds, each idling the main looper and then sleeping 10 ms (about five
        // seconds in all); work posted to the main looper runs only when it is idled, and the
        // sleep gives other threads time. Returns null if nothing arrived.
        for (int i = 0; i < 500 && events.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return events.poll();
    }
}
