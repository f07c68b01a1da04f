package com.zalsavel.payments.android.sdk;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.ParcelFileDescriptor;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The read end of a pipe as the platform gives it: a read waits for data until the stream is
 * closed (Robolectric's pipe is a file, whose reader meets its end as soon as it has caught up).
 * Use with {@code @Config(shadows = ShadowPinpadPipe.class)}.
 */
@Implements(ParcelFileDescriptor.AutoCloseInputStream.class)
public class ShadowPinpadPipe {
    @RealObject
    private ParcelFileDescriptor.AutoCloseInputStream stream;

    @Implementation
    protected int read(byte[] buffer, int offset, int length) throws IOException {
        while (true) {
            int read = reflector(Stream.class, stream).read(buffer, offset, length);
            if (read != -1) return read;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return -1;
            }
        }
    }

    @Implementation
    protected int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @ForType(ParcelFileDescriptor.AutoCloseInputStream.class)
    private interface Stream {
        @Direct
        int read(byte[] buffer, int offset, int length) throws IOException;
    }
}
