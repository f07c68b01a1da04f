// Stand-in for android-serialport-api (no registry serves it): the serial port finder.
package android_serialport_api.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-serialport-api's serial port finder (no registry serves it), under the
 * names its callers use: getAllDevicesPath() lists the serial device files under /dev (ttyS*, ttyUSB*, ttyACM*).
 */
public class SerialPortFinder {

    public String[] getAllDevicesPath() {
        List<String> paths = new ArrayList<>();
        File[] files = new File("/dev").listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith("ttyS") || name.startsWith("ttyUSB") || name.startsWith("ttyACM")) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[0]);
    }
}
