/*
 * Checks the raw bytes that the printer protocol builders emit. Each command call appends to the
 * printer's buffer in call order, and readStatus returns everything appended so far. The tests
 * cover text-mode StarPRNT and ESC/POS commands, plus a StarGraphic barcode rendered as raster
 * lines.
 */
package com.starmicronics.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProtocolFactoryTest {

    @Test
    public void starAndEscPosCommandsAreBuilt() {
        Printer star = ProtocolFactory.create(ProtocolFactory.ProtocolType.StarPRNT);
        star.printBarcode("123".getBytes(), Printer.BarcodeType.Code39, Printer.BarcodeMode.Mode2, 50, true);
        star.openCashDrawer(Printer.DrawerNumber.No1);
        star.cut(Printer.CutType.PartialCut);
        // ESC b ends its data with RS, so the drawer's ESC BEL that follows is not taken as barcode data
        assertArrayEquals(new byte[]{0x1b, 0x62, 52, 50, 50, 50, '1', '2', '3', 0x1e, 0x1b, 0x07, 20, 20, 0x07, 0x1b, 0x64, 1},
                star.readStatus());

        Printer escPos = ProtocolFactory.create(ProtocolFactory.ProtocolType.EscPos);
        escPos.openCashDrawer(Printer.DrawerNumber.No2);
        escPos.cut(Printer.CutType.FullCutWithFeed);
        // ESC p 49 100 100 is the ESC/POS drawer pulse, where drawer No2 becomes selector byte 49;
        // GS V 65 3 is the cut with a three-unit feed.
        assertArrayEquals(new byte[]{27, 112, 49, 100, 100, 0x1d, 0x56, 0x41, 3}, escPos.readStatus());
    }

    @Test
    public void starGraphicDrawsTheBarcodeAsRasterLines() {
        Printer graphic = ProtocolFactory.create(ProtocolFactory.ProtocolType.StarGraphic);
        graphic.printBarcode("1234567".getBytes(), Printer.BarcodeType.JAN8, Printer.BarcodeMode.Mode6, 2, false);
        byte[] out = graphic.readStatus();
        // 67 modules of one dot: 9 bytes a line, two lines, each opening and closing with the 101 guard
        assertEquals(2 * (3 + 9), out.length);
        byte[] line = Arrays.copyOfRange(out, 0, 12);
        // Each raster line opens with 0x62 followed by a little-endian count of 9 data bytes.
        assertArrayEquals(new byte[]{0x62, 9, 0}, Arrays.copyOfRange(line, 0, 3));
        // The top three bits, 101, are the left guard pattern in the first three dots.
        assertEquals(0xA0, line[3] & 0xE0);
        // The 9 bytes hold 72 dots; modules 64 to 66 carry the closing 101 guard, and the 5 dots
        // after module 66 stay blank, giving 1010 0000.
        assertEquals((byte) 0xA0, line[11]);
        // Height 2 yields two identical raster lines.
        assertArrayEquals(line, Arrays.copyOfRange(out, 12, 24));
    }
}
