/*
 * Turns TLV tags from a Miura reader into card presence states and PIN events. It also holds the
 * package's tag numbers, an abort timeout and the MiuraReader log, which is created on first use.
 * toCardPresenceState tests single bits of a card status tag. toPinEvent walks the nested tags of
 * a tag with a TlvReader and keeps the last values it sees.
 */
package com.zalsavel.payments.android.readers.vendors.miura;

import com.zalsavel.android.commons.util.Log;
import com.zalsavel.payments.android.readers.TlvReader;
import com.zalsavel.payments.android.readers.TlvTag;
import com.zalsavel.payments.android.readers.core.CardPresenceState;

import java.util.Iterator;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;
import kotlin.sequences.SequencesKt;

public final class MiuraReaderImplKt {
    static final KProperty[] kPropertyArray;
    private static final Lazy miuraReaderDelegate;
    static final long ABORT_TRANSACTION_TIMEOUT_SEC = 2;
    static final long TAG_DEVICE_STATUS = 6;
    /**
     * Private, so only toCardPresenceState here checks it; the other tag numbers are visible
     * across the package.
     */
    private static final long TAG_CARD_STATUS = 8;
    static final long TAG_RESPONSE = 1;

    public static final Log getMiuraReader(Log.Companion companion) {
        return (Log) miuraReaderDelegate.getValue();
    }

    /**
     * Inserted wins over swiped. With byte 0 equal to 0x01 and byte 1 equal to 0x04 the result is
     * CardInserted. Byte 0 equal to 0x00 with byte 1 equal to 0x04 gives CardSwiped, and neither
     * bit set gives NotPresented.
     */
    static final CardPresenceState toCardPresenceState(TlvTag tag) {
        if (tag.getTag() != TAG_CARD_STATUS) {
            // Any tag other than the card status tag is rejected rather than read as one.
            throw new UnsupportedOperationException();
        }
        return ((int)tag.get(0) & 1) != 0 ? CardPresenceState.CardInserted : (((int)tag.get(1) & 4) != 0 ? CardPresenceState.CardSwiped : CardPresenceState.NotPresented);
    }

    static final PinEvent toPinEvent(TlvTag tlv) {
        TlvReader reader = tlv.read();
        boolean userPresent = false;
        int pin = 0;
        // The sequence ends when the reader returns null
        for (Iterator iterator = SequencesKt.generateSequence(new Function0<TlvTag>() {

            @Override
            public final TlvTag invoke() {
                // Exceptions from next, checked ones included, leave the loop unchanged through
                // rethrow instead of being wrapped.
                try {
                    return reader.next();
                } catch (Throwable thrown) {
                    throw rethrow(thrown);
                }
            }
        }).iterator(); iterator.hasNext();) {
            TlvTag tag = (TlvTag) iterator.next();
            long tagId = tag.getTag();
            if (tagId == 3) {
                // A later tag 3 overrides an earlier one, so only the last one decides whether an
                // event is returned.
                userPresent = tag.get(0) == 2;
                continue;
            }
            if (tagId != 4225) continue;
            // Keeps the low eight bits, so -123 becomes 133 and the pin stays within 0 to 255. If
            // tag 4225 never appears the pin stays 0.
            pin = (int)tag.get(0) & 0xFF;
        }
        // Without a qualifying tag 3 the result is null, even when a pin value was read.
        return userPresent ? new PinEvent(pin) : null;
    }

    // Rethrows any throwable without declaring it as checked
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException. The cast is therefore not checked at
        // run time, and the original throwable is thrown as it is. The RuntimeException return
        // type lets the caller write throw, so that branch ends there.
        throw (T) thrown;
    }

    static {
        kPropertyArray = new KProperty[]{(KProperty) Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinPackage(MiuraReaderImplKt.class, "readers_release"), "MiuraReader", "getMiuraReader(Lcom/zalsavel/android/commons/util/Log$Companion;)Lcom/zalsavel/android/commons/util/Log;"))};
        miuraReaderDelegate = LazyKt.lazy(MiuraReaderLogInitializer.INSTANCE);
    }
}
