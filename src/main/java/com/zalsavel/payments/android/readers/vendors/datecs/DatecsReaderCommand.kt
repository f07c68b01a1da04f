package com.zalsavel.payments.android.readers.vendors.datecs

import com.zalsavel.payments.android.readers.core.ReaderCommand
import com.zalsavel.payments.android.readers.storage.ChannelEncryption

/**
 * Commands only Datecs readers take: sleep and wake-up of the V2, its secure channel and the
 * pairing steps that set it up, and the Touch pinpad's barcode scanner.
 */
internal sealed class DatecsReaderCommand : ReaderCommand {
    data object CheckSleep : DatecsReaderCommand()

    class SendWakeupChain(val data: ByteArray) : DatecsReaderCommand()

    class SetupEncryption(val encryption: ChannelEncryption) : DatecsReaderCommand()

    data object SetKeyIsNotValid : DatecsReaderCommand()

    /** Sends the phone's public key. */
    class StartPairing(val key: ByteArray) : DatecsReaderCommand()

    /** Asks the reader to check the key it shares with the phone by its check value. */
    class VerifyKey(val kcv: ByteArray) : DatecsReaderCommand()

    class ShareNonce(val nonce: ByteArray) : DatecsReaderCommand()

    class ShareConfirm(val confirm: ByteArray) : DatecsReaderCommand()

    data object DisplayCheckValue : DatecsReaderCommand()

    class FinalizeBonding(val kcv: ByteArray, val isConfirmed: Boolean) : DatecsReaderCommand()

    data object EnableBarcodeScanner : DatecsReaderCommand()
}
