/*
 * Holds the hardware flag given at construction and reports a tag and a name that are both the
 * same fixed string for all instances.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

final class ReaderTouchV1Info implements DatecsReaderTouchV1Info {

    private final boolean isDatecsReaderTouchHardware;

    private final String tag;

    private final String name;

    /**
     * Only the hardware flag varies between instances, so two instances differ at most in that
     * flag.
     */
    public ReaderTouchV1Info(boolean isDatecsReaderTouchHardware) {
        this.isDatecsReaderTouchHardware = isDatecsReaderTouchHardware;
        this.tag = "zalsaVel Touch";
        this.name = "zalsaVel Touch";
    }

    @Override
    public boolean isDatecsReaderTouchHardware() {
        return isDatecsReaderTouchHardware;
    }

    @Override
    public String getTag() {
        return tag;
    }

    @Override
    public String getName() {
        return name;
    }
}
