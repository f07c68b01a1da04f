/*
 * Working manager for supported hardware. inject adds a ReaderSaver to the readers manager and a
 * BarcodeScannerObserver to the scanner manager, each given a factory method of this class.
 * Readers and scanners built by those factories share one transport instance. That transport is
 * created lazily on first use from the events loop and the Lanvario wrapper.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScanner;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerAnalyticsReporter;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class DatecsReaderTouchV1ManagerImpl implements DatecsReaderTouchV1Manager
{
    private final BarcodeScannerAnalyticsReporter analyticsReporter;
    private final EventsLoop eventsLoop;
    private final DatecsReaderTouchV1Info info;
    private final LanvarioManagerWrapper wrapper;
    /**
     * The transport is lazy so that none is built until a reader or scanner first asks for it.
     * Kotlin's default lazy is synchronized, so concurrent first calls still get a single
     * instance.
     */
    private final Lazy<ReaderTouchV1Transport> transportDelegate;

    public DatecsReaderTouchV1ManagerImpl(DatecsReaderTouchV1Info info, LanvarioManagerWrapper wrapper, BarcodeScannerAnalyticsReporter analyticsReporter, EventsLoop eventsLoop)
    {
        this.info = info;
        this.wrapper = wrapper;
        this.analyticsReporter = analyticsReporter;
        this.eventsLoop = eventsLoop;
        this.transportDelegate = LazyKt.lazy(() -> new ReaderTouchV1TransportImpl(this.eventsLoop, this.wrapper));
    }

    @Override
    public DatecsReaderTouchV1Info getInfo()
    {
        return this.info;
    }

    @Override
    public void inject(ReadersManager readersManager, BarcodeScannerManager barcodeScannerManager) {
        // Both observers are added with eventsLoop and receive method references to the factories
        // below, rather than ready-made objects.
        readersManager.getState().addObserver(new ReaderSaver(this.getInfo(), readersManager, this::createReader), this.eventsLoop);
        barcodeScannerManager.getState().addObserver(new BarcodeScannerObserver(this.getInfo().getTag(), barcodeScannerManager, this::createScanner), this.eventsLoop);
    }

    // The reader's fourth constructor argument takes its default
    @Override
    public Reader createReader() {
        return new DatecsReaderTouchV1(this.getInfo().getName(), this.eventsLoop, this.getTransport());
    }

    // Mask 16 selects the scanner's default starting state
    private BarcodeScanner createScanner() {
        // The null startingState is never used because the mask replaces it. The id is the info
        // tag, matching the tag given to the analytics reporter.
        return new DatecsReaderTouchV1Barcode(this.getInfo().getTag(), this.analyticsReporter, this.getTransport(), this.eventsLoop, null, 16, null);
    }

    private ReaderTouchV1Transport getTransport() {
        return this.transportDelegate.getValue();
    }

}
