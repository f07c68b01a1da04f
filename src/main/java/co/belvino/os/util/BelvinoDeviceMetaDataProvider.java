/*
 * Builds a device metadata record from the Wi-Fi MAC address, a serial and a derived device id.
 * The serial comes from Build.SERIAL, and when that looks unusable it falls back to a hidden file
 * in external storage. If that file is also missing, it generates a random serial and writes it to
 * the file so later calls reuse it. The environment is read once, in the constructor, and only the
 * CI environment reads a stored device id file or falls back to ANDROID_ID. File errors are
 * swallowed and show up as null values, which are turned into empty strings in the returned
 * record.
 */
package co.belvino.os.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import co.belvino.os.model.BelvinoDeviceMetaData;
import co.belvino.os.model.BelvinoEnv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.UUID;

public class BelvinoDeviceMetaDataProvider {
    private final static String TAG = "DeviceMetaDataProvider";
    private WifiInfo wifiInfo;
    private Context context;
    private BelvinoEnv env;

    public BelvinoDeviceMetaDataProvider(Context context, WifiInfo wifiInfo, BelvinoEnvConfigurationProvider belvinoEnvConfigurationProvider) {
        this.context = context;
        this.wifiInfo = wifiInfo;
        this.env = belvinoEnvConfigurationProvider.getCurrent();
    }

    /**
     * A serial that is null, empty, "unknown" (any case) or starts with the sequential hex prefix
     * is replaced: first by the file value, then by a new random one that is also saved.
     */
    public BelvinoDeviceMetaData getBelvinoDeviceMetaData() {
        String macAddress = getMacAddress();
        String serial = Build.SERIAL;
        if (serial == null || serial.length() <= 0 || serial.equalsIgnoreCase("unknown")
                || serial.startsWith("0123456789ABCDEF")) {
            serial = getDeviceSerialFromFile();
            if (serial == null) {
                serial = generateRandomSerial();
                saveDeviceSerialToFile(serial);
            }
        }
        // A null MAC address or device id becomes "" in the record, but the serial is never null
        // here because the random fallback always returns 20 characters.
        String deviceId = getDeviceId(serial);
        return new BelvinoDeviceMetaData((macAddress == null) ? "" : macAddress, (deviceId == null) ? "" : deviceId, serial);
    }

    /**
     * The CI stored id wins when it is non-empty. Otherwise the id is a name-based (MD5, version
     * 3) UUID of the serial, so the same serial always yields the same id. The MAC and ANDROID_ID
     * branches are reached only for an empty or "unknown" serial, such as a serial file whose
     * first line is empty.
     */
    private String getDeviceId(String serial) {
        String deviceId = null;
        if (env == BelvinoEnv.CI) {
            deviceId = getStoreDeviceIdFromFile(); // get deviceId from file
        }
        if (deviceId != null && deviceId.length() > 0) {
            return deviceId;
        }
        try {
            if (serial != null && serial.length() > 0 && !serial.equalsIgnoreCase("unknown")) {
                deviceId = "" + UUID.nameUUIDFromBytes(serial.getBytes("utf8")).toString();
            } else {
                String macAddress = getMacAddress();
                if (macAddress != null && macAddress.length() > 0) {
                    deviceId = "" + UUID.nameUUIDFromBytes(macAddress.getBytes("utf8")).toString();
                } else if (env == BelvinoEnv.CI) {
                    deviceId = "" + UUID.nameUUIDFromBytes(Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID).getBytes("utf8")).toString();
                }
            }
        } catch (UnsupportedEncodingException e) {
            // If the charset name is rejected, deviceId stays null and the caller stores "".
            Log.e(TAG, e.toString());
        }
        return deviceId;
    }

    /**
     * Only the first line is read; a missing file or any read error yields null, and an empty file
     * yields null from readLine.
     */
    private String getStoreDeviceIdFromFile() {
        File directory = Environment.getExternalStorageDirectory();
        File file = new File(directory, ".belvino_store_device_id");
        String deviceId = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            deviceId = reader.readLine();
            reader.close();
        } catch (IOException e) {
        }
        return deviceId;
    }

    private String getDeviceSerialFromFile() {
        File directory = Environment.getExternalStorageDirectory();
        File file = new File(directory, ".belvino_device_serial");
        String serial = null;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(file));
            serial = reader.readLine();
            reader.close();
        } catch (IOException e) {
        }
        return serial;
    }

    /**
     * Write failures are ignored apart from a log line, so the serial is still used for this call
     * but is not saved. A later call with no file then generates a different serial.
     */
    private void saveDeviceSerialToFile(String serial) {
        File directory = Environment.getExternalStorageDirectory();
        File file = new File(directory, ".belvino_device_serial");
        try {
            FileWriter writer = new FileWriter(file);
            writer.write(serial);
            writer.flush();
            writer.close();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            Log.e(TAG, "Failed to save serial");
        }
    }

    /**
     * Null when no WifiInfo was given; the WifiInfo captured at construction is reused for every
     * call.
     */
    private String getMacAddress() {
        if (wifiInfo != null) {
            return wifiInfo.getMacAddress();
        }
        return null;
    }

    /**
     * Holds 36 characters, digits 0-9 followed by lowercase a-z, built once in the static block.
     */
    private static final char[] symbols;

    static {
        StringBuilder tmp = new StringBuilder();
        for (char ch = '0'; ch <= '9'; ++ch)
            tmp.append(ch);
        for (char ch = 'a'; ch <= 'z'; ++ch)
            tmp.append(ch);
        symbols = tmp.toString().toCharArray();
    }

    private final Random random = new Random();

    /**
     * Returns 20 characters: a fixed 3-letter prefix plus 17 characters each drawn uniformly from
     * the 36 symbols, for example EMU followed by 17 characters like 4k9z0a...
     */
    public String generateRandomSerial() {
        char[] seed = new char[20];
        seed[0] = 'E';
        seed[1] = 'M';
        seed[2] = 'U';
        for (int i = 3; i < seed.length; i++) {
            seed[i] = symbols[random.nextInt(symbols.length)];
        }
        return new String(seed);
    }
}
