// Stand-in for the Elo device firmware's hidden platform service (android.elo.peripheral, the "elo"
// system service), which no SDK or registry serves: the peripheral APIs its caller uses, as a device
// that keeps its state in memory (reader on/off, drawer, display text, printer and serial bytes,
// GPIO levels, USB ports) and tells registered listeners of reader and GPIO changes.
package android.elo.peripheral;

import android.os.Message;
import android.os.RemoteException;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ELOPeripheralManager {

    private final List<ELOPeripheralEventListener> listeners = new ArrayList<>();
    private boolean uartOn;
    private int brightness;

    public final BcrApis mBCR_APIs = new BcrApis();
    public final CdApis mCD_APIs = new CdApis();
    public final CfdApis mCFD_APIs = new CfdApis();
    public final PortApis mPrinter_APIs = new PortApis();
    public final TtyUsbApis mTTYUSB_APIs = new TtyUsbApis();
    public final GpioApis mGPIO_APIs = new GpioApis();
    public final IdleApis mIDLE_APIs = new IdleApis();
    public final UsbPortApis mUsbPort_APIs = new UsbPortApis();
    public final PoeApis mPoE_APIs = new PoeApis();

    public void registerListener(ELOPeripheralEventListener listener) { listeners.add(listener); }
    public void unregisterListener(ELOPeripheralEventListener listener) { listeners.remove(listener); }
    public void setFakeLocation(double latitude, double longitude) { }
    public void setSysProperty(String property, String value) { }
    public void enableInputEvents() { }
    public void disableInputEvents() { }
    public boolean isUARTOn() throws RemoteException { return uartOn; }
    public void switchUART(boolean on) { uartOn = on; }
    public void setBrightness(int value) { brightness = value; }
    public void enableBrightnessTimer(boolean enable) { }
    public void setBrightnessTimer(int p1, int p2, int p3, int p4, int p5) { }

    /** A scanned code reaches the listeners as reader state 4 (data received). */
    public void scan(String data) {
        for (ELOPeripheralEventListener listener : new ArrayList<>(listeners)) {
            listener.onBCR_StateChange(4, data);
        }
    }

    public class BcrApis {
        private boolean on;

        public void activeBCR() throws RemoteException { on = true; }
        public void disactiveBCR() throws RemoteException { on = false; }
        public boolean isBCROn() throws RemoteException { return on; }
    }

    public class CdApis {
        private boolean open;

        public void openCD() throws RemoteException { open = true; }
        public boolean isCDOpen() throws RemoteException { return open; }
        public void isCDOpenAsync() throws RemoteException { }
    }

    public class CfdApis {
        private final String[] lines = {"", ""};

        public void setCFDBaudrate(int baudRate) throws RemoteException { }
        public void setCFDBacklight(boolean on) throws RemoteException { }
        public void setCFDAllPixels(boolean on) throws RemoteException { }
        public void setCFDOneCharPixels(boolean on) throws RemoteException { }
        public void clearCFDDisplay() throws RemoteException { lines[0] = ""; lines[1] = ""; }
        /** option 1 or 2 is the line. */
        public void setCFDText(int option, String text) throws RemoteException { lines[option == 2 ? 1 : 0] = text; }
        public void setCFDShiftDisplay(int option) throws RemoteException { }
        public void showCFDFWVersion() throws RemoteException { }
    }

    /** A byte port: what is written is kept, reads return nothing pending. */
    public class PortApis {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private int nextFd = 3;

        public int openPrinter(String pathname, int flags, int parity) throws RemoteException { return nextFd++; }
        public void closePrinter(int fd) throws RemoteException { }
        public int readPrinter(int fd, byte[] buf) throws RemoteException { return 0; }
        public void writePrinter(int fd, byte[] buf, int length) throws RemoteException { written.write(buf, 0, length); }
    }

    public class TtyUsbApis extends PortApis {
        public String[] ttyUSB_getDevicesList() throws RemoteException { return new String[0]; }
        public int ttyUSB_open(String pathname, int flags, int parity) throws RemoteException { return openPrinter(pathname, flags, parity); }
        public void ttyUSB_close(int fd) throws RemoteException { }
        public int ttyUSB_read(int fd, byte[] buf) throws RemoteException { return 0; }
        public void ttyUSB_write(int fd, byte[] buf, int length) throws RemoteException { writePrinter(fd, buf, length); }
    }

    public class GpioApis {
        private final int[] levels = new int[11];

        public void pullHighGPIO(String id) throws RemoteException { levels[index(id)] = 1; }
        public void pullLowGPIO(String id) throws RemoteException { levels[index(id)] = 0; }
        public String[] getGPIOInterafces() throws RemoteException { return new String[]{"extio1", "extio2", "extio3", "extio10"}; }
        public int getGPIO(String id) throws RemoteException { return levels[index(id)]; }

        private int index(String id) { return Integer.parseInt(id.replace("extio", "")); }
    }

    public class IdleApis {
        private boolean idle;

        public boolean activeIdleMode() { idle = true; return true; }
        public boolean disactiveIdleMode() { idle = false; return true; }
    }

    public class UsbPortApis {
        private final boolean[] enabled = new boolean[6];

        { Arrays.fill(enabled, true); }

        public void enableUsbPort(int port, boolean enable, Message msg) { enabled[port - 1] = enable; }
        public void enableAllUsbPorts(boolean enable, Message msg) { Arrays.fill(enabled, enable); }
        public boolean isUsbPortEnabled(int port) { return enabled[port - 1]; }
        public boolean[] getUsbPortStatus() { return enabled.clone(); }
    }

    public class PoeApis {
        public boolean isPoeOn() { return false; }
    }
}
