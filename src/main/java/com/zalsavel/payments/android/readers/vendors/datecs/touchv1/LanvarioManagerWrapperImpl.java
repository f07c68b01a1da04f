/*
 * Opens the pinpad over Lanvario. openPinpad first polls the device until it reports ready or the
 * timeout passes. It then opens the default channel and wraps the channel's two streams in a
 * socket, together with a factory for receivers that react to the pinpad being turned off. It
 * returns null when the pinpad never becomes ready or no channel opens.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import android.content.Context;

import com.lanvario.LanvarioManager;
import com.lanvario.PinpadChannel;
import com.zalsavel.android.commons.util.PlatformClock;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LanvarioManagerWrapperImpl implements LanvarioManagerWrapper {

    private final Context context;
    private final PlatformClock clock;
    private final LanvarioManager lanvarioManager;

    public LanvarioManagerWrapperImpl(LanvarioManager lanvarioManager, Context context, PlatformClock clock) {
        this.lanvarioManager = lanvarioManager;
        this.context = context;
        this.clock = clock;
    }

    @Override
    public PinpadSocket openPinpad(long timeout, TimeUnit timeUnit) {
        try {
            if (setPinpadReady(timeout, timeUnit)) {
                PinpadChannel channel = lanvarioManager.openDefaultPinpad();
                if (channel != null) {
                    InputStream is = channel.getInputStream();
                    OutputStream os = channel.getOutputStream();
                    return new PinpadSocketImpl(is, os, this::createPinpadOffListener);
                }
            }
            return null;
        } catch (InterruptedException | java.io.IOException e) {
            // The interface declares no checked exceptions, so the interruption or I/O failure is
            // rethrown unwrapped
            throw sneakyThrow(e);
        }
    }

    /**
     * Supplies PinpadSocketImpl with PinpadOffReceiver instances, each built on this context and
     * the given callback.
     */
    private PinpadOffReceiver createPinpadOffListener(Function0<Unit> body) {
        return new PinpadOffReceiver(context, body);
    }

    private boolean setPinpadReady(long timeout, TimeUnit timeUnit) throws InterruptedException {
        long timeNow = clock.getTimeMillis();
        long timeoutMilli = timeUnit.toMillis(timeout);
        long checkTime;
        // Each poll sleeps for the smaller of the timeout and 500 ms. For example, a 200 ms
        // timeout polls every 200 ms, while a 3 s timeout polls every 500 ms.
        if (timeoutMilli < 500) {
            checkTime = timeoutMilli;
        } else {
            checkTime = 500L;
        }

        int status;
        // A do-while runs at least once, so even a zero timeout gets one ready request and one
        // status check. The ready request is sent again on every pass.
        do {
            lanvarioManager.setPinpadReady();

            Thread.sleep(checkTime);
            status = lanvarioManager.getPinpadStatus();
            // A status of 1 counts as ready, and any other value keeps the loop going.
            if (status == 1) {
                return true;
            }
        } while (clock.getTimeMillis() - timeNow <= timeoutMilli);
        return false;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
