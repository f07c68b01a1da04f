package android_serialport_api.lib;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for android-serialport-api's serial port finder (no registry serves it), under the
 * names its callers use: b() lists the serial device files under /dev (ttyS*, ttyUSB*, ttyACM*).
 */
public class a_2 {

    public String[] b() {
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
