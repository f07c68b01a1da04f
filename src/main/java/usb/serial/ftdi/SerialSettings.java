/*
 * Holds the line-setting enums for the serial device, a compile-time flag for debug logging, and a
 * helper that turns bytes into hex text for logs.
 */
package usb.serial.ftdi;

/**
 * Line settings of a USB serial device, and the debug switch of its data log.
 */
public final class SerialSettings {

    static final boolean DEBUG = false;

    private SerialSettings() {
    }

    public enum baudRate {
        BAUD_300, BAUD_600, BAUD_1200, BAUD_2400, BAUD_4800, BAUD_9600, BAUD_14400, BAUD_19200,
        BAUD_38400, BAUD_57600, BAUD_115200, BAUD_230400, BAUD_460800
    }

    public enum dataBits {
        DATA_7_BIT, DATA_8_BIT
    }

    public enum parity {
        PARITY_NONE, PARITY_ODD, PARITY_EVEN
    }

    public enum stopBits {
        STOP_1_BIT, STOP_2_BIT
    }

    static String toHexString(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte b : data) {
            // Each byte gives two uppercase hex digits and a space, e.g. {0x0A, -1} gives "0A FF
            // ". Negative bytes print unsigned. trim drops the trailing space, and an empty array
            // gives "".
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
