/*
 * Maps a ReaderType to a reader implementation, handing the context and event listener to that
 * class's static create method.
 */
package ru.pelveno.reader.session;

import android.content.Context;

import ru.pelveno.cardreaderlib.callbacks.ReaderEventListener;
import ru.pelveno.cardreaderlib.reader.BaseCardReader;
import ru.pelveno.cardreaderlib.reader.ManagedCardReader;
import ru.pelveno.cardreaderlib.reader.UsbCardReader;
import ru.pelveno.reader.session.model.ReaderType;

public class ReaderFactory {

    private ReaderType readerType;

    public ReaderFactory(ReaderType readerType) {
        this.readerType = readerType;
    }

    public BaseCardReader create(Context context, ReaderEventListener listener) {
        // D200 gives UsbCardReader and ICMP_UPOS gives ManagedCardReader; UNKNOWN and any other
        // value give null.
        switch (readerType) {
            case D200:
                return UsbCardReader.create(context, listener);
            case ICMP_UPOS:
                return ManagedCardReader.create(context, listener);
            case UNKNOWN:
            default:
                return null;
        }
    }
}
