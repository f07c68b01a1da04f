// Stand-in for android-serialport-api (no registry serves it): the serial port.
package android_serialport_api.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for android-serialport-api's SerialPort (no registry serves it), under the member
 * names its callers use: the device file opened for reading and writing; the baud rate and flags
 * are left to the device's current settings.
 */
public class SerialPort {

    private final FileInputStream input;
    private final FileOutputStream output;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        input = new FileInputStream(device);
        output = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }
}
