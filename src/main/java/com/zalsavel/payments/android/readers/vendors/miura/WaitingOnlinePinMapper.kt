/*
 * Puts the pin from a pin event into a WaitingOnlinePinCommand state; when no pin event is found,
 * the current state is returned as it is.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.TlvTag
import com.zalsavel.payments.android.readers.vendors.miura.MiuraReader.State.WaitingOnlinePinCommand

internal class WaitingOnlinePinMapper(
    private val command: WaitingOnlinePinCommand
) : (TlvTag) -> WaitingOnlinePinCommand {
    override fun invoke(tag: TlvTag): WaitingOnlinePinCommand = tag.toWaitingOnlinePin()

    private fun TlvTag.toWaitingOnlinePin(): WaitingOnlinePinCommand =
        this.run(MiuraReaderImplKt::toPinEvent)?.let {
            // The argument order differs from PinEntrance: transactionConfig comes before the pin,
            // and the commands, responses and command fields follow unchanged.
            WaitingOnlinePinCommand(
                command.info, command.stats, command.configuration,
                command.transaction, command.transactionConfig, it.pin,
                command.commands, command.responses, command.command
            )
        } ?: command
}
