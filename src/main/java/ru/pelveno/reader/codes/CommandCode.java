/*
 * One-byte device service command codes 1 to 4, with reverse lookup by code.
 */
package ru.pelveno.reader.codes;

/**
 * Device service commands list
 */
public enum CommandCode {
    OPEN(0x01),
    READ(0x02),
    WRITE(0x03),
    CLOSE(0x04);


    private final byte code;

    CommandCode(int code) {
        this.code = (byte) code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * Get command by code
     *
     * @param code - instruction code
     */
    public static CommandCode fromCode(byte code) {
        for (CommandCode c : CommandCode.values()) {
            if (c.getCode() == code) {
                return c;
            }
        }
        // Unknown codes throw; the message shows the code cast to a character, not its number.
        throw new IllegalArgumentException("Instruction with code " + ((char) code) + " does not exist");
    }

}
