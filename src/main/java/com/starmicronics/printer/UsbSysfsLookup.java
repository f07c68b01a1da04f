/*
 * Connects USB printer port names to sysfs attributes and turns USB device paths into 'bus-device'
 * names. Below API 24 the constructor scans /sys/bus/usb/devices once. It keeps the attributes of
 * the first entry whose idVendor contains '0519' and whose serial or directory name matches the
 * port. getProperty reads from that map and returns null when nothing matched. UsbDetachReceiver
 * uses both the static name conversion and these properties.
 */
package com.starmicronics.printer;

import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

class UsbSysfsLookup {
    private Map<String, String> devices;

    UsbSysfsLookup(String portName) {
        scanDevices(portName);
    }

    // Turns "/dev/bus/usb/BBB/DDD" into "B-D" without leading zeros.
    static String usbNameFromPath(String usbManagerName) {
        // A path outside /dev/bus/usb/ gives null, and String.equals never matches null.
        if (!usbManagerName.startsWith("/dev/bus/usb/")) {
            return null;
        }

        // substring(13) drops the 13-character prefix, so '/dev/bus/usb/001/003' splits into '001'
        // and '003' and becomes '1-3'. A path with no second segment makes parts[1] throw
        // ArrayIndexOutOfBoundsException.
        String[] parts = usbManagerName.substring(13).split("/");
        // A segment made only of zeros becomes empty: '000' gives ''.
        String bus = parts[0].replaceFirst("^0+", "");
        String device = parts[1].replaceFirst("^0+", "");
        String name = null;
        if (!(bus == null || device == null)) {
            name = bus + "-" + device;
        }
        return name;
    }

    // Before API 24, finds the matching printer's attributes in sysfs.
    private void scanDevices(String portName) {
        // Starting with an empty map makes getProperty return null for every key when the scan is
        // skipped or finds nothing.
        this.devices = new HashMap<>();
        // From API 24, UsbDetachReceiver matches by usbNameFromPath instead, so no scan is done.
        if (Build.VERSION.SDK_INT >= 24) {
            return;
        }

        // These are the same two port-name shapes that UsbDetachReceiver checks. Any other name
        // skips the scan.
        boolean startsWith = portName.toLowerCase().startsWith("usb:sn:");
        boolean matches = portName.toLowerCase().matches("^usb:.+\\-.+");
        if (!startsWith && !matches) {
            return;
        }

        File[] listFiles = new File("/sys/bus/usb/devices/").listFiles();
        for (File file : listFiles) {
            // A fresh map for each entry means a device that does not match never ends up in
            // devices.
            Map<String, String> hashMap = new HashMap<>();
            if (!".".equals(file.getName()) && !"..".equals(file.getName())) {
                String absolutePath = file.getAbsolutePath() + File.separator;
                String usbName = file.getName();
                String busnum = readFileTrimmed(absolutePath + "busnum");
                String devnum = readFileTrimmed(absolutePath + "devnum");
                String idProduct = readFileTrimmed(absolutePath + "idProduct");
                String product = readFileTrimmed(absolutePath + "product");
                String serial = readFileTrimmed(absolutePath + "serial");
                String idVendor = readFileTrimmed(absolutePath + "idVendor");
                // idVendor is read as text, so any value containing '0519' passes. A missing file
                // reads as '' and is skipped.
                if (!idVendor.contains("0519")) {
                    continue;
                }

                hashMap.put("busnum", busnum);
                hashMap.put("devnum", devnum);
                hashMap.put("idProduct", idProduct);
                hashMap.put("product", product);
                hashMap.put("serial", serial);
                hashMap.put("idVendor", idVendor);
                // The first matching entry wins. A 'usb:sn:' name is compared with the serial
                // after 7 characters, and a bus-device name with the sysfs directory name after 4
                // characters.
                if (startsWith && portName.substring(7).equals(serial)) {
                    this.devices = hashMap;
                    return;
                } else if (matches && portName.substring(4).equals(usbName)) {
                    this.devices = hashMap;
                    return;
                }
            }
        }
    }

    public String getProperty(String key) {
        return this.devices.get(key);
    }

    /**
     * Reads the whole file in 1024-char chunks and trims the result. A missing file, a directory
     * or a read error all give ''.
     */
    private static String readFileTrimmed(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return "";
        }

        if (file.isDirectory()) {
            return "";
        }

        StringBuilder sb = new StringBuilder();

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(path));
            char[] buffer = new char[1024];
            while (true) {
                int read = bufferedReader.read(buffer);
                if (read == -1) {
                    bufferedReader.close();
                    return sb.toString().trim();
                }

                sb.append(String.valueOf(buffer, 0, read));
                buffer = new char[1024];
            }
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        }
    }
}
