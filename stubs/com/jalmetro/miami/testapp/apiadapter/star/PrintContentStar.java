// Stand-in for a class that the Elo SDK lacks in the tree (vendor SDK, served by no registry): written
// from its caller (the app's Star printer connection), with only the members it uses. It drives the
// in-tree Star printer library (com.starmicronics.printer).
package com.jalmetro.miami.testapp.apiadapter.star;

import java.nio.charset.StandardCharsets;

/** Print data for a Star printer. */
public final class PrintContentStar {

    private PrintContentStar() {
    }

    /** The text as Star line-mode bytes: initialize (ESC @), the text, then a line feed. */
    public static byte[] createTextReceiptData(String text) {
        byte[] body = (text.endsWith("\n") ? text : text + "\n").getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[body.length + 2];
        data[0] = 0x1b;
        data[1] = 0x40;
        System.arraycopy(body, 0, data, 2, body.length);
        return data;
    }
}
