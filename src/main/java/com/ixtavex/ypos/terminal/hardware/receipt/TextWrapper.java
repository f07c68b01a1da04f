/*
 * Cuts a string into consecutive pieces of at most width characters, with the last piece holding
 * the remainder; an empty string yields none.
 */
package com.ixtavex.ypos.terminal.hardware.receipt;

import java.util.ArrayList;
import java.util.List;

public class TextWrapper {

    public static List<String> splitIntoChunks(String s, int width) {

        List<String> chunks = new ArrayList<>();
        int n = s.length() / width;
        int i = 0;
        while (i <= n) {
            int f = i * width;
            int t = (i + 1) * width;
            // Length 10 with width 4 gives ranges 0–4, 4–8 and 8–10. Length 8 ends with an empty
            // range, which the f != t test skips.
            if (t > s.length()) {
                t = s.length();
            }
            if (f != t) {
                chunks.add(s.substring(f, t));
            }
            i++;
        }
        return chunks;
    }
}
