/*
 * Adds start and stop to location info. Companion builds the implementation from a Context and
 * supplies the platform version, the clock and the background events loop itself.
 */
package com.zalsavel.payments.android.core;

import android.content.Context;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;

import kotlin.jvm.functions.Function1;

public interface LocationInfoController extends LocationInfo {
    Companion Companion = new Companion();

    void start();

    void stop();

    final class Companion implements Function1<Context, LocationInfoController> {
        private Companion() {}

        @Override
        public LocationInfoController invoke(Context context) {
            // Each invoke returns a new instance.
            return new LocationInfoImpl(context, Platform.Companion.getVersion(), Platform.Companion.getClock(),
                    EventsLoop.Companion.getBackground());
        }
    }
}
