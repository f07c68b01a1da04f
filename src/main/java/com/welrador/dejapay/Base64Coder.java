/*
 * Converts bytes to Base64 text and back through Android's Base64, using the DEFAULT flag in both
 * directions.
 */
package com.welrador.dejapay;

import android.util.Base64;

public class Base64Coder {


    public Base64Coder() {
    }

    public String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public byte[] decode(String b64) {
        return Base64.decode(b64, Base64.DEFAULT);
    }
}
