/*
 * Defines the vendor manager that supplies reader info, hooks into the readers and barcode-scanner
 * managers, and builds readers. The companion factory checks for hardware support. It then returns
 * either a working implementation wired to Lanvario, or a fallback whose inject does nothing and
 * whose createReader throws.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import android.content.Context;

import com.lanvario.LanvarioManager;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerAnalyticsReporter;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

public interface DatecsReaderTouchV1Manager
{
    Companion Companion = new Companion();

    DatecsReaderTouchV1Info getInfo();

    /**
     * Registers this manager's observers on both managers, so that readers and scanners can be
     * built on demand.
     */
    void inject(
            ReadersManager readersManager,
            BarcodeScannerManager barcodeScannerManager
    );

    Reader createReader();

    final class Companion
    {
        private Companion()
        {
            // Only instantiated by the interface's Companion field
        }

        public DatecsReaderTouchV1Manager create(
                Context context,
                Analytics analytics,
                EventsLoop eventsLoop
        )
        {
            // The hardware result is fixed in info at this point, and the branch below only reads
            // it back.
            DatecsReaderTouchV1Info info = DatecsReaderTouchV1Info.Companion.create(context);
            if (info.isDatecsReaderTouchHardware())
            {
                // A second LanvarioManager is created here; the one used for the hardware check is
                // not reused.
                LanvarioManager lanvarioManager = LanvarioManager.create(context);

                // The platform clock goes to the wrapper, which uses it to time its wait for the
                // pinpad to report ready.
                LanvarioManagerWrapper wrapper = new LanvarioManagerWrapperImpl(lanvarioManager, context, Platform.Companion.getClock());

                // The reporter is keyed by the info tag, the same tag the scanner uses as its id.
                BarcodeScannerAnalyticsReporter analyticsReporter =
                        BarcodeScannerAnalyticsReporter.Companion.create(
                                info.getTag(),
                                analytics);

                return new DatecsReaderTouchV1ManagerImpl(info, wrapper, analyticsReporter, eventsLoop);
            }
            else
            {
                return new DatecsReaderTouchV1ManagerNotSupportedHardImpl(info);
            }
        }
    }

}
