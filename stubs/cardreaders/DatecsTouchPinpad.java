// Stand-in for the built-in pin pad of a Datecs Touch terminal as its platform service
// ("lanvario", IBluepadService) serves it: it is ready at once, and the serial link it opens carries
// the Crone frames of the reader inside (a DatecsV1Reader: same frames, same answers).
package cardreaders;

import android.hardware.IBluepadService;
import android.os.ParcelFileDescriptor;

import com.zalsavel.payments.android.bluetooth.CharacteristicValueReader;
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter;
import com.zalsavel.payments.android.bluetooth.StreamableCharacteristic;
import com.zalsavel.payments.android.bluetooth.WritableCharacteristic;
import com.zalsavel.payments.android.core.DataChunk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public final class DatecsTouchPinpad extends IBluepadService.Stub {
    public final DatecsV1Reader reader;
    /** The write end the phone handed over: its own descriptor, as a call in the process passes it. */
    public volatile ParcelFileDescriptor endpoint;

    public DatecsTouchPinpad(long serial) {
        reader = new DatecsV1Reader("touch", serial);
    }

    @Override
    public void setPinpadReady() {
    }

    @Override
    public int getPinpadStatus() {
        return 1;
    }

    /** The phone reads what the reader sends from the endpoint; what it writes to the returned end goes to the reader. */
    @Override
    public ParcelFileDescriptor openPinpad(ParcelFileDescriptor endpoint, int baudrate) {
        this.endpoint = endpoint;
        try {
            Object port = reader.getServices().get(0).getCharacteristics().get(0);
            CharacteristicValueReader fromReader = ((StreamableCharacteristic) port).newReader();
            CharacteristicValueWriter toReader = ((WritableCharacteristic) port).newWriter();
            ParcelFileDescriptor[] link = ParcelFileDescriptor.createPipe();
            // its own copy of the endpoint, as a binder call hands a service the descriptor
            OutputStream toPhone = new ParcelFileDescriptor.AutoCloseOutputStream(endpoint.dup());
            InputStream fromPhone = new ParcelFileDescriptor.AutoCloseInputStream(link[0]);
            pump(() -> {
                DataChunk chunk = fromReader.read();
                if (chunk == null) return false;
                toPhone.write(chunk.copyOfRange(0, chunk.getSize()));
                toPhone.flush();
                return true;
            });
            byte[] buffer = new byte[1024];
            pump(() -> {
                int read = fromPhone.read(buffer);
                if (read > 0) toReader.write(DataChunk.Companion.wrap(Arrays.copyOf(buffer, read), 0, read));
                return read >= 0;
            });
            return link[1];
        } catch (IOException e) {
            return null;
        }
    }

    private interface Step {
        boolean run() throws IOException;
    }

    private static void pump(Step step) {
        Thread thread = new Thread(() -> {
            try {
                while (step.run()) {
                    // Until either end closes.
                }
            } catch (IOException ignored) {
                // The link closed.
            }
        }, "touch-pinpad");
        thread.setDaemon(true);
        thread.start();
    }
}
