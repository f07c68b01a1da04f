/*
 * Turns barcode data into printer byte commands and appends each command to the caller's list as
 * its own array. Four builders cover different command sets. One path sends GS-style settings and
 * then a separate print header with the data. One sends a single six-byte header and ends with a
 * one-byte trailer. One sends rendered bitmap rows, and one puts settings and the print command in
 * a single header; a no-op builder emits nothing. Code128 input must use '{'-prefixed code set
 * commands, which encodeCode128 rewrites into '%'-escaped text and encodeCode128Raw into raw
 * bytes, while encodeCode93 only escapes. Each builder leaves the list untouched when the data is
 * null.
 */
package com.starmicronics.printer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class BarcodeCommandBuilder {

    /**
     * Code128 state while scanning input. A, B and C are the current code set. ShiftA and ShiftB
     * last for one character, which is encoded in the other set before the scan returns to B or A
     * respectively.
     */
    enum CodeSet {
        A,
        B,
        C,
        ShiftA,
        ShiftB,
    }

    /** Emits no commands. */
    static void buildNoOpCommands(List<byte[]> commands, byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText) {

    }

    /** Uses the GS H / GS h / GS w / GS k command set. */
    static void buildLegacyBarcodeCommands(List<byte[]> commands, byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText) {
        if (barcodeData == null)
            return;

        // The three maps translate the barcode type, the mode and the text flag into the single
        // bytes that the commands need.
        Map<Printer.BarcodeType, Byte> mapBarcodeType = new BarcodeTypeCodeMap();
        Map<Printer.BarcodeMode, Byte> mapBarcodeMode = new ModeSpacingMap();
        Map<Boolean, Byte> mapBoolean = new BooleanFlagByteMap();

        // Height travels as one unsigned byte, so it is clamped to 1..255; for example 0 becomes 1
        // and 300 becomes 255.
        if (height < 1)
            height = 1;

        if (height > 255)
            height = 255;

        // One array sets text printing (GS H), height (GS h) and the mode byte (GS w) before the
        // GS k print command is sent.
        commands.add(new byte[] { 0x1d, 0x48, mapBoolean.get(printText), 0x1d, 0x68, (byte) height, 0x1d, 0x77, mapBarcodeMode.get(mode) });

        if (barcodeType == Printer.BarcodeType.Code128) {
            // Code128 needs the raw translation. If that rejects the input, no print command is
            // added, but the settings array above and the trailing empty entry still are.
            byte[] converted = encodeCode128Raw(barcodeData);

            if (converted != null) {
                // The print header carries the type byte and the data length as one byte; the data
                // follows in its own array.
                commands.add(new byte[] { 0x1d, 0x6b, mapBarcodeType.get(barcodeType), (byte) converted.length });
                commands.add(converted);
            }
        } else {
            commands.add(new byte[] { 0x1d, 0x6b, mapBarcodeType.get(barcodeType), (byte) barcodeData.length });
            commands.add(barcodeData);
        }

        // An empty array closes the sequence whenever the data is non-null.
        commands.add(new byte[] { });
    }

    static void buildBarcodeCommands(List<byte[]> commands, byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText) {

        if (barcodeData == null)
            return;

        // This path uses its own set of translation maps, separate from the legacy builder's.
        Map<Printer.BarcodeType, Byte> mapBarcodeType = new BarcodeTypeDigitMap();
        Map<Printer.BarcodeMode, Byte> mapBarcodeMode = new ModeByteMap();
        Map<Boolean, Byte> mapBoolean = new BooleanByteMap();

        // Clamped to 1..255 as in the legacy builder, because the header holds the height in one
        // byte.
        if (height < 1)
            height = 1;

        if (height > 255)
            height = 255;

        byte barcodeTypeByte = mapBarcodeType.get(barcodeType);
        byte barcodeHriByte = mapBoolean.get(printText);
        byte barcodeModeByte = mapBarcodeMode.get(mode);

        // Code128 and Code93 are converted to '%'-escaped text first; a rejected Code128 input
        // adds neither header nor data.
        if (barcodeType == Printer.BarcodeType.Code128) {
            byte[] converted = encodeCode128(barcodeData);

            if (converted != null) {
                // Six-byte header: two command bytes, then type, text flag, mode and height.
                commands.add(new byte[] { 0x1b, 0x62, barcodeTypeByte, barcodeHriByte, barcodeModeByte, (byte) height });
                commands.add(converted);
            }
        }
        else if (barcodeType == Printer.BarcodeType.Code93) {
            byte[] converted = encodeCode93(barcodeData);

            if (converted != null) {
                commands.add(new byte[] { 0x1b, 0x62, barcodeTypeByte, barcodeHriByte, barcodeModeByte, (byte) height });
                commands.add(converted);
            }
        }
        else {
            // Other types send the caller's bytes unchanged.
            commands.add(new byte[] { 0x1b, 0x62, barcodeTypeByte, barcodeHriByte, barcodeModeByte, (byte) height });
            commands.add(barcodeData);
        }

        // The trailer byte is appended whenever the data is non-null, even after a rejected
        // conversion.
        commands.add(new byte[] { 0x1e });
    }

    static void buildBitmapCommands(List<byte[]> commands, byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText, int barWidth) {

        if (barcodeData == null)
            return;

        int lowerByte;
        int higherByte;

        // The factory picks a renderer by type and bar width; encode fills the bits that getBits
        // returns, and getExtraBits supplies the rows used for the text.
        BarcodeBase barcode = BarcodeBase.Factory.create(barcodeType, barWidth);

        barcode.encode(barcodeData, mode);

        byte[] encoded = barcode.getBits();

        if (encoded == null)
            return;

        // Row length in bytes is the bit width rounded up to whole bytes: 300 bits give 38 bytes
        // and 2100 bits give 263.
        int lineByte = (barcode.getBitWidth() + 7) / 8;

        // The same encoded row is repeated once per unit of height, so height is a row count here
        // and is not clamped; 0 or less emits no bar rows.
        for (int index = 0; index < height; ++index) {
            // The row length goes out low byte first in two bytes: 263 becomes low 7, high 1.
            lowerByte = (lineByte % 256);
            higherByte = (lineByte / 256);

            commands.add(new byte[] { 0x62, (byte) lowerByte, (byte) higherByte });

            commands.add(encoded);
        }

        if (printText) {
            byte[] headerAndLast = new byte[]{};
            // Without extra bits the text part is skipped and the bar rows are the whole output.
            byte[] targetData = barcode.getExtraBits();

            if (targetData == null)
                return;

            // An empty entry is placed before and after the text rows.
            commands.add(headerAndLast);

            for (int index = 0; index < 24; ++index) {
                lowerByte = (lineByte % 256);
                higherByte = (lineByte / 256);

                commands.add(new byte[] { 0x62, (byte) lowerByte, (byte) higherByte });
                // Row index takes bytes index*lineByte up to (index+1)*lineByte; with lineByte 38,
                // row 2 covers bytes 76..113. copyOfRange pads with zeros past the end of the
                // array and throws if the start lies beyond it.
                commands.add(Arrays.copyOfRange(targetData, (index * lineByte), ((index + 1) * lineByte)));
            }

            commands.add(headerAndLast);
        }
    }

    static void buildQrBarcodeCommands(List<byte[]> commands, byte[] barcodeData, Printer.BarcodeType barcodeType, Printer.BarcodeMode mode, int height, boolean printText) {
        if (barcodeData == null)
            return;

        Map<Printer.BarcodeType, Byte> mapBarcodeType = new BarcodeTypeLetterMap();
        Map<Printer.BarcodeMode, Byte> mapBarcodeMode = new ModeWidthMap();
        Map<Boolean, Byte> mapBoolean = new BooleanFlagCharMap();

        if (height < 1)
            height = 1;

        if (height > 255)
            height = 255;

        // Unlike the legacy path, settings and the print command share one array with the data
        // length as its last byte, and no trailer follows the data.
        commands.add(new byte[] { 0x1d, 0x48, mapBoolean.get(printText), 0x1d, 0x68, (byte) height, 0x1d, 0x77, mapBarcodeMode.get(mode), 0x1d, 0x6b, mapBarcodeType.get(barcodeType), (byte) barcodeData.length });

        commands.add(barcodeData);
    }

    /**
     * Returns null for any input it cannot translate, which the caller treats as nothing to print.
     */
    private static byte[] encodeCode128(byte[] barcodeData) {
        List<Byte> encoded = new ArrayList<Byte>();

        // Input must be at least two bytes, '{' then A, B or C naming the starting code set; for
        // example "{B12" starts in B.
        if (barcodeData.length <= 1)
            return null;

        if (barcodeData[0] != '{')
            return null;

        CodeSet codeSet;

        switch (barcodeData[1]) {

            case 'A': codeSet = CodeSet.A; break;
            case 'B': codeSet = CodeSet.B; break;
            case 'C': codeSet = CodeSet.C; break;
            default: return null;

        }

        // Translates the '{'-prefixed code set commands into '%'-escaped data.
        for (int dataIndex = 2; dataIndex < barcodeData.length; ++dataIndex) {

            // A '{' must be followed by a command byte; a lone '{' at the end rejects the input.
            if (barcodeData[dataIndex] == '{') { // Escape sequence
                if (barcodeData.length <= (dataIndex + 1))
                    return null;

                byte command = barcodeData[++dataIndex];

                // Shift states first restore the set they interrupted, so the command is read in
                // the other set for this one step. ShiftA then falls to the code set A commands
                // below, while ShiftB continues into the B commands.
                switch (codeSet) {

                    case ShiftA:
                        codeSet = CodeSet.B;
                        if (command == 'S')
                            return null; // Shift of shift is not allowed.
                        break;

                    case ShiftB:
                        codeSet = CodeSet.A;
                        if (command == 'S')
                            return null; // Shift of shift is not allowed.
                        // falls through to code set B

                    case B :

                        // In B, {A and {C switch set, {S shifts the next character to A, {{ yields
                        // a literal '{', and {1 to {4 become "%1" to "%4".
                        switch (command) {

                            case 'A' : codeSet = CodeSet.A; break;
                            case 'C' : codeSet = CodeSet.C; break;
                            case 'S' : codeSet = CodeSet.ShiftA; break;
                            case '{' : encoded.add(Byte.valueOf((byte) '{')); break;

                            case '1' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 49)); break;
                            case '2' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 50)); break;
                            case '3' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 51)); break;
                            case '4' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 52)); break;

                            default: return null;

                        }
                        // continue skips the code set A commands below.
                        continue;

                    case C :

                        // C accepts only the set switches and {1, which becomes "%1".
                        switch (command) {

                            case 'A' : codeSet = CodeSet.A; break;
                            case 'B' : codeSet = CodeSet.B; break;
                            case '1' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 49)); break;
                            default: return null;

                        }
                        continue;

                    case A :
                        break;
                }

                // Code set A (also a single character shifted to A)
                switch (command) {

                    // A commands: {B and {C switch set, {S shifts the next character to B, and {1
                    // to {4 become "%1" to "%4". There is no {{ case here, so a doubled brace in A
                    // rejects the input.
                    case 'B' : codeSet = CodeSet.B; break;
                    case 'C' : codeSet = CodeSet.C; break;
                    case 'S' : codeSet = CodeSet.ShiftB; break;

                    case '1' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 49)); break;
                    case '2' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 50)); break;
                    case '3' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 51)); break;
                    case '4' : encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 52)); break;

                    default: return null;

                }
            }
            else {

                // Widened from a signed byte, so values above 127 arrive negative and fail every
                // range test below.
                int data = barcodeData[dataIndex];

                // After a shifted character the set reverts: ShiftA returns to B but encodes this
                // byte as A, and ShiftB returns to A but encodes it as B.
                switch (codeSet) {

                    case ShiftA:
                        codeSet = CodeSet.B;
                        break;

                    case ShiftB:
                        codeSet = CodeSet.A;
                        // falls through to code set B

                    case B :

                        // In B, '%' becomes "%0", 127 becomes "%5", printable 32..126 pass through
                        // and anything else rejects the input.
                        if (data == '%') {
                            encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 48));
                        }
                        else if (data == 127) {
                            encoded.add(Byte.valueOf((byte) 37)); encoded.add(Byte.valueOf((byte) 53));
                        }
                        else if (data >= 32 && data <= 126)
                            encoded.add(Byte.valueOf(barcodeData[dataIndex]));
                        else
                            return null;

                        continue;

                    case C :

                        // In C each input byte is a value 0..99 written as two ASCII digits: byte
                        // 7 becomes "07" and byte 42 becomes "42".
                        if (data >= 0 && data <= 99) {
                            encoded.add(Byte.valueOf((byte) (data / 10 + 48)));
                            encoded.add(Byte.valueOf((byte) (data % 10 + 48)));
                        }
                        else
                            return null;

                        continue;

                    case A :
                        // Set A, and a character shifted to A, share the checks below: '%' becomes
                        // "%0", 0x20..0x5F pass through and other values reject the input.
                        break;
                }

                // Code set A (also a single character shifted to A)
                if (data == '%') {
                    encoded.add(Byte.valueOf((byte) 37));
                    encoded.add(Byte.valueOf((byte) 48));
                }
                else if (data >= 0x00 && data <= 0x1F) {
                    encoded.add(Byte.valueOf((byte) 37));
                    // Control byte 0x01 becomes '%' followed by 0x41 ('A'), giving "%A"; 0x1F
                    // gives "%_".
                    data += 0x40;
                    encoded.add(Byte.valueOf((byte) data));
                }
                else if (data >= 0x20 && data <= 0x5F)
                    encoded.add(Byte.valueOf(barcodeData[dataIndex]));
                else
                    return null;

            }

        }

        // The list is copied into a byte array of exactly the encoded size.
        byte[] encoded1 = new byte[encoded.size()];

        for (int index = 0; index < encoded.size(); ++index)
            encoded1[index] = encoded.get(index).byteValue();

        return encoded1;
    }

    /**
     * Never rejects input. '%' becomes "%0", 127 becomes "%5", and control bytes 0x00..0x1F become
     * '%' plus the byte + 0x40. Every other byte, including values above 127 that appear negative
     * here, is copied as is.
     */
    private static byte[] encodeCode93(byte[] barcodeData) {
        List<Byte> encoded = new ArrayList<Byte>();

        for (int i = 0; i < barcodeData.length; ++i) {
            // Escapes '%', 127 and control characters
            int data = barcodeData[i];

            if (data == '%') {
                encoded.add(Byte.valueOf((byte) 37));
                encoded.add(Byte.valueOf((byte) 48));
            }
            else if (data == 127) {
                encoded.add(Byte.valueOf((byte) 37));
                encoded.add(Byte.valueOf((byte) 53));
            }
            else if (data >= 0x00 && data <= 0x1F) {
                encoded.add(Byte.valueOf((byte) 37));
                data += 0x40;
                encoded.add(Byte.valueOf((byte) data));
            }
            else
                encoded.add(Byte.valueOf((byte) data));
        }

        byte[] encoded1 = new byte[encoded.size()];

        for (int index = 0; index < encoded.size(); ++index)
            encoded1[index] = encoded.get(index).byteValue();

        return encoded1;
    }
    
    /**
     * Same code set grammar and rejections as encodeCode128, but without '%' escaping: {1 to {4
     * become single bytes, and data bytes pass or fail on range checks alone.
     */
    private static byte[] encodeCode128Raw(byte[] barcodeData) {
        List<Byte> encoded = new ArrayList<Byte>();

        if (barcodeData.length <= 1)
            return null;

        if (barcodeData[0] != '{')
            return null;

        CodeSet codeSet;

        switch (barcodeData[1]) {

            case 'A': codeSet = CodeSet.A; break;
            case 'B': codeSet = CodeSet.B; break;
            case 'C': codeSet = CodeSet.C; break;
            default: return null;

        }

        // Translates the '{'-prefixed code set commands into raw FNC bytes.
        for (int dataIndex = 2; dataIndex < barcodeData.length; ++dataIndex) {

            if (barcodeData[dataIndex] == '{') { // Escape sequence
                if (barcodeData.length <= (dataIndex + 1))
                    return null;

                byte command = barcodeData[++dataIndex];

                switch (codeSet) {

                    case ShiftA:
                        codeSet = CodeSet.B;
                        if (command == 'S')
                            return null; // Shift of shift is not allowed.
                        break;

                    case ShiftB:
                        codeSet = CodeSet.A;
                        if (command == 'S')
                            return null; // Shift of shift is not allowed.
                        // falls through to code set B

                    case B :

                        switch (command) {

                            case 'A' : codeSet = CodeSet.A; break;
                            case 'C' : codeSet = CodeSet.C; break;
                            case 'S' : codeSet = CodeSet.ShiftA; break;
                            case '{' : encoded.add(Byte.valueOf((byte) '{')); break;

                            // {1 to {4 each become one byte, 193 to 196, instead of a
                            // two-character escape.
                            case '1' : encoded.add(Byte.valueOf((byte) 193)); break;
                            case '2' : encoded.add(Byte.valueOf((byte) 194)); break;
                            case '3' : encoded.add(Byte.valueOf((byte) 195)); break;
                            case '4' : encoded.add(Byte.valueOf((byte) 196)); break;

                            default: return null;

                        }
                        continue;

                    case C :

                        switch (command) {

                            case 'A' : codeSet = CodeSet.A; break;
                            case 'B' : codeSet = CodeSet.B; break;
                            case '1' : encoded.add(Byte.valueOf((byte) 193)); break;
                            default: return null;

                        }
                        continue;

                    case A :
                        break;
                }

                // Code set A (also a single character shifted to A)
                switch (command) {

                    case 'B' : codeSet = CodeSet.B; break;
                    case 'C' : codeSet = CodeSet.C; break;
                    case 'S' : codeSet = CodeSet.ShiftB; break;

                    case '1' : encoded.add(Byte.valueOf((byte) 193)); break;
                    case '2' : encoded.add(Byte.valueOf((byte) 194)); break;
                    case '3' : encoded.add(Byte.valueOf((byte) 195)); break;
                    case '4' : encoded.add(Byte.valueOf((byte) 196)); break;

                    default: return null;

                }
            }
            else {

                int data = barcodeData[dataIndex];

                switch (codeSet) {

                    case ShiftA:
                        codeSet = CodeSet.B;
                        break;

                    case ShiftB:
                        codeSet = CodeSet.A;
                        // falls through to code set B

                    case B :

                        // Raw B accepts only 32..126, so '%' passes unchanged and 127 rejects the
                        // input.
                        if (data >= 32 && data <= 126)
                            encoded.add(Byte.valueOf(barcodeData[dataIndex]));
                        else
                            return null;

                        continue;

                    case C :

                        if (data >= 0 && data <= 99) {
                            encoded.add(Byte.valueOf((byte) (data / 10 + 48)));
                            encoded.add(Byte.valueOf((byte) (data % 10 + 48)));
                        }
                        else
                            return null;

                        continue;

                    case A :
                        break;
                }

                // Code set A (also a single character shifted to A)
                if (data < 0x00 || data > 0x5F)
                    return null;

                // Set A keeps control bytes 0x00..0x1F unchanged instead of escaping them;
                // negative values and values above 0x5F were rejected just above.
                encoded.add(Byte.valueOf(barcodeData[dataIndex]));

            }

        }

        byte[] encoded1 = new byte[encoded.size()];

        for (int index = 0; index < encoded.size(); ++index)
            encoded1[index] = encoded.get(index).byteValue();

        return encoded1;
    }
}
