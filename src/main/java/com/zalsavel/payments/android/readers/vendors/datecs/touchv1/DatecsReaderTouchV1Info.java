package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import android.content.Context;

import com.lanvario.LanvarioManager;

public interface DatecsReaderTouchV1Info
{
    Companion Companion = new Companion();

    String getName();
    String getTag();
    boolean isDatecsReaderTouchHardware();

    final class Companion
    {
        private Companion()
        {
            // Only instantiated by the interface's Companion field
        }

        /**
         * Hardware counts as supported exactly when LanvarioManager.create returns non-null; that
         * manager itself is not kept.
         */
        public DatecsReaderTouchV1Info create(Context context)
        {
            LanvarioManager lanvarioManager = LanvarioManager.create(context);
            return new ReaderTouchV1Info(lanvarioManager != null);
        }
    }
}
