// Stand-in for the Star printer helper of the Elo adapter library over StarIO, which no registry serves.
package com.jalmetro.miami.testapp.apiadapter.star;

import java.nio.charset.StandardCharsets;

public class PrintContentStar {
    public static byte[] createTextReceiptData(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
