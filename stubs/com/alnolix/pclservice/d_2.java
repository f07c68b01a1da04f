package com.alnolix.pclservice;

import android.graphics.Bitmap;

/**
 * Stand-in for the PCL service's client callback (the vendor SDK is not served), under the names
 * its callers use. The service calls a(byte[], ...) with the text the terminal prints.
 */
public interface d_2 {
    void a();

    void a(int i);

    void a(byte[] bytes, byte b, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6);

    void a(Bitmap bitmap, byte b);

    void a(String s, byte b, byte b1, byte b2, byte b3, byte b4, byte b5);

    void a(int i, int i1, int i2, int i3, int i4);

    int a(byte b);

    int c();

    void b();
}
