// Stand-in for a class that the Belvino OS SDK lacks in the tree (vendor SDK, served by no registry):
// written from its callers, with only the members they use.
package co.belvino.os.model;

/** The identity of this device: MAC address, device id and serial. */
public class BelvinoDeviceMetaData {

    private final String macAddress;
    private final String deviceId;
    private final String serial;

    public BelvinoDeviceMetaData(String macAddress, String deviceId, String serial) {
        this.macAddress = macAddress;
        this.deviceId = deviceId;
        this.serial = serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getSerial() {
        return serial;
    }
}
