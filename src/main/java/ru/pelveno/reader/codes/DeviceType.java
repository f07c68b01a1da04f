/*
 * One-byte device type codes; reverse lookup falls back to UNKNOWN instead of throwing, so unknown
 * codes and code 0 both map to UNKNOWN.
 */
package ru.pelveno.reader.codes;

public enum DeviceType {
    UNKNOWN(0),
    PRINTER(0x03),
    LAN(0x19),
    BEEPER(0x20),
    REBOOT(0x29);

    private final byte code;

    DeviceType(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    public static DeviceType fromCode(byte code) {
        for (DeviceType type : DeviceType.values()) {
            if (type.getCode() == code) {
                return type;
            }
        }
        return UNKNOWN;
    }
}
