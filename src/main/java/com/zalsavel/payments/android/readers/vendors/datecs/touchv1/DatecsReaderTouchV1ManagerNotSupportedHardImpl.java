/*
 * Stands in for the manager when the hardware check fails. It keeps the info, so callers can still
 * read the name and tag, but it refuses to build readers.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

/**
 * Fallback for devices without Lanvario; inject registers nothing, so no observer ever asks it for
 * a reader.
 */
public final class DatecsReaderTouchV1ManagerNotSupportedHardImpl implements DatecsReaderTouchV1Manager
{
    private final DatecsReaderTouchV1Info info;

    public DatecsReaderTouchV1ManagerNotSupportedHardImpl(DatecsReaderTouchV1Info info)
    {
        this.info = info;
    }

    @Override
    public DatecsReaderTouchV1Info getInfo()
    {
        return info;
    }

    @Override
    public void inject(ReadersManager readersManager, BarcodeScannerManager barcodeScannerManager)
    {
    }

    @Override
    public Reader createReader()
    {
        // AssertionError is an Error rather than an Exception, so a catch of Exception does not
        // intercept it.
        throw new AssertionError("Lanvario is not support in this hardware");
    }
}
