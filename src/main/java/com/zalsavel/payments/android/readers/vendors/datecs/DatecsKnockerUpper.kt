package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.readers.core.Reader
import com.zalsavel.payments.android.readers.core.ReaderModel
import com.zalsavel.payments.android.readers.core.ReaderState
import com.zalsavel.payments.android.readers.core.ReaderStateManager
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage

/**
 *  This class responsible for reader state observation for Datecs readers. As soon as reader asks for `WakeUp`,
 *  compute encrypted `wake up` response and send it back to the device.
 *
 *  Note that, if for some reason the corresponding encryption key can't be found for specified reader, then `SetKeyIsNotValid`
 *  command is returned back to the reader to inform it about key mismatch.
 *
 *  @param keysStorage storage for encryption keys and the corresponding encryption objects
 *  @param eventsLoop dedicated executor for reader state changes
 */

internal class DatecsKnockerUpper(private val keysStorage: EncryptionKeysStorage, private val eventsLoop: EventsLoop) : ReaderStateManager {

    private val observers: MutableMap<String, ReaderStateObserver> = mutableMapOf()

    /**
     *  Register newly connected reader device for future state management, this method is absolute no-op
     *  if specified model is not recognized as datecs-compatible
     */
    override fun register(tag: String, model: ReaderModel, reader: Reader) {
        // Only DatecsV2 readers are tracked; every other model returns before touching the
        // registry.
        if (model != ReaderModel.DatecsV2) return
        synchronized(this) {
            // A duplicate tag fails here, before any observer is attached to the reader state.
            if (observers.containsKey(tag)) throw AssertionError("Reader with tag '$tag' already registered")
            // The map is updated under the lock, but the observer attaches to the loop after the
            // lock is released.
            ReaderStateObserver(tag, reader, keysStorage).also { observers[tag] = it }
        }.register(eventsLoop)
    }

    /**
     *  Stop managing reader state and remove it from internal registry
     */
    override fun forget(tag: String) {
        // The entry is removed under the lock and the observer detached outside it; an unknown tag
        // gives null, so nothing else happens.
        synchronized(this) { observers.remove(tag) }?.unregister()
    }

    class ReaderStateObserver(private val tag: String, private val reader: Reader, private val keysStorage: EncryptionKeysStorage) : StateObserver<ReaderState> {

        fun register(loop: EventsLoop) = reader.state.addObserver(this, loop)

        fun unregister() = reader.state.removeObserver(this)

        override fun onNext(state: ReaderState) {
            // All states other than WakingUp are ignored.
            if (state is DatecsReader.State.WakingUp) onWakingUp(state)
        }

        private fun onWakingUp(state: DatecsReader.State.WakingUp) {
            val encryption = keysStorage.encryption(tag)
            // With no key for this tag, the reader is told its key is invalid instead of receiving
            // a wake-up chain.
            if (encryption == null)
                reader.command(DatecsReaderCommand.SetKeyIsNotValid)
            else {
                // The output buffer is sized to the input, so the encrypted chain keeps the length
                // of cnValue.
                val encrypted = ByteArray(state.cnValue.size)
                encryption.encrypt(state.cnValue, data = encrypted)
                reader.command(DatecsReaderCommand.SendWakeupChain(encrypted))
            }
        }
    }
}
