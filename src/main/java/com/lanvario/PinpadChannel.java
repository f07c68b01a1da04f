/*
 * Pairs the pipe read end, which the service writes into, as the input stream with the descriptor
 * from the service as the output stream. Each auto-closing stream closes its descriptor when the
 * stream is closed.
 */
package com.lanvario;

import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PinpadChannel {

    private InputStream input;
    private OutputStream output;

    /**
     * There is no close method on the channel itself, so both streams must be closed to release
     * the two descriptors.
     */
    PinpadChannel(ParcelFileDescriptor endpoint, ParcelFileDescriptor pinpad) {
        input = new ParcelFileDescriptor.AutoCloseInputStream(endpoint);
        output = new ParcelFileDescriptor.AutoCloseOutputStream(pinpad);
    }

    /**
     * Each call returns the same stream instance created in the constructor.
     */
    public InputStream getInputStream() throws IOException {
        return input;
    }

    public OutputStream getOutputStream() throws IOException {
        return output;
    }
}
