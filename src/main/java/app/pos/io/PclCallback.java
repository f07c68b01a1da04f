/*
 * Implements the d_2 callback interface. It keeps the last byte payload it received as a string
 * and a ready flag, and leaves the other callbacks empty or returning 0. setService must be called
 * before the five-int callback fires, because that callback uses the stored service.
 */
package app.pos.io;

import android.graphics.Bitmap;

import com.alnolix.pclservice.PclService;
import com.alnolix.pclservice.d_2;

import java.nio.charset.Charset;

public class PclCallback implements d_2 {

    private String tag = "PCL_operation";
    private PclService service = null;
    protected String data = null;
    private boolean ready = false;

    /**
     * Getter for the last received data
     *
     * @return data
     */
    public String getData() {
        return data;
    }

    public void setService(PclService service) {
        this.service = service;
    }

    public boolean isReady() {
        return ready;
    }

    @Override
    public void a() {

    }

    @Override
    public void a(int i) {

    }

    @Override
    public void a(byte[] bytes, byte b, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6) {
        // Decodes the bytes with the platform default charset, replacing any earlier data; the
        // seven byte arguments are ignored.
        data = new String(bytes, Charset.defaultCharset());
    }

    @Override
    public void a(Bitmap bitmap, byte b) {

    }

    @Override
    public void a(String s, byte b, byte b1, byte b2, byte b3, byte b4, byte b5) {

    }

    @Override
    public void a(int i, int i1, int i2, int i3, int i4) {
        // Sets ready, and nothing in this class clears it again; a null service here throws
        // NullPointerException, so setService has to come first.
        ready = true;
        service.a((Bitmap)null);
    }

    @Override
    public int a(byte b) {
        return 0;
    }

    @Override
    public int c() {
        return 0;
    }

    @Override
    public void b() {

    }
}
