/*
 * Drives key setup for DatecsV2 readers by watching each registered reader's state. An
 * Unauthorized state is answered with SetupEncryption using the stored channel encryption for that
 * tag, or with SetKeyIsNotValid when none is stored. A VerifyKey state is answered with a
 * VerifyKey command carrying the KCV of that state's encryption. register and forget keep one
 * observer per tag in a map guarded by the instance lock. Attaching and detaching on the reader's
 * state happen after the lock is released.
 */
package com.zalsavel.payments.android.readers.vendors.datecs;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderState;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.storage.ChannelEncryption;
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage;

import java.util.LinkedHashMap;
import java.util.Map;

final public class DatecsReaderV2Authorizer implements ReaderStateManager {
    /**
     * Keyed by reader tag, with at most one entry per tag; it is read and written only inside
     * synchronized(this).
     */
    private final Map<String, ReaderStateObserver> observers;
    private final EncryptionKeysStorage keysStorage;
    private final EventsLoop eventsLoop;

    public final static class ReaderStateObserver implements StateObserver<ReaderState> {
        private final String tag;
        private final Reader reader;
        private final EncryptionKeysStorage keysStorage;

        public ReaderStateObserver(String tag, Reader reader, EncryptionKeysStorage keysStorage) {
            super();

            this.tag = tag;
            this.reader = reader;
            this.keysStorage = keysStorage;
        }

        public final void register(EventsLoop eventsLoop) {
            reader.getState().addObserver(this, eventsLoop);
        }

        public final void unregister() {
            reader.getState().removeObserver(this);
        }

        @Override
        public void onNext(ReaderState state) {
            // Every other state type is ignored and sends no command.
            if (state instanceof DatecsReader.State.Unauthorized) {
                onUnauthorized();
            } else if (state instanceof DatecsReader.State.VerifyKey) {
                onChannelEncrypted((DatecsReader.State.VerifyKey)state);
            }
        }

        private final void onUnauthorized() {
            // Looked up by this reader's tag each time Unauthorized arrives, so keys stored after
            // registration are still picked up.
            ChannelEncryption encryption = keysStorage.encryption(tag);
            if (encryption != null) {
                reader.command(new DatecsReaderCommand.SetupEncryption(encryption));
            }
            else {
                reader.command(DatecsReaderCommand.SetKeyIsNotValid.INSTANCE);
            }
        }

        private final void onChannelEncrypted(DatecsReader.State.VerifyKey state) {
            reader.command(new DatecsReaderCommand.VerifyKey(state.getEncryption().getKcv()));
        }
    }

    public DatecsReaderV2Authorizer(final EncryptionKeysStorage keysStorage, final EventsLoop eventsLoop) {
        super();

        this.keysStorage = keysStorage;
        this.eventsLoop = eventsLoop;
        this.observers = new LinkedHashMap<>();
    }

    @Override
    public void register(String tag, ReaderModel model, Reader reader) {
        // Readers of other models never enter the map, so a later forget for their tag finds
        // nothing and does nothing.
        if (model != ReaderModel.DatecsV2) {
            return;
        }
        ReaderStateObserver observer;
        synchronized (this) {
            // Registering the same tag again without forget in between throws AssertionError and
            // leaves the first observer attached.
            if (this.observers.containsKey(tag)) {
                throw new AssertionError("Reader with tag '" + tag + "' already registered");
            }
            observer = new ReaderStateObserver(tag, reader, keysStorage);
            observers.put(tag, observer);
        }
        // Runs outside the lock, so this object's monitor is not held while the reader's observer
        // list changes.
        observer.register(eventsLoop);
    }

    @Override
    public void forget(String tag) {
        ReaderStateObserver observer;
        synchronized (this) {
            // Removing under the lock means that when two callers forget the same tag, only one
            // receives the observer and unregisters it.
            observer = observers.remove(tag);
        }

        // Null when the tag was never registered, belonged to another model or was already
        // forgotten.
        if (observer != null) {
            observer.unregister();
        }
    }
}
