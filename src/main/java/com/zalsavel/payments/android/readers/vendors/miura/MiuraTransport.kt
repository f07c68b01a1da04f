/*
 * Defines the contract for talking to a Miura reader. Callers push Command values (connect to a
 * named peripheral, send a request container, disconnect) into command and watch progress through
 * the observable state. Every connected-phase state (Ready, Sent, NotSent, Received, Timeout)
 * carries the container reader and characteristic writer and exposes them as a MiuraChannel, so an
 * observer can reach the channel from whichever of those states is current. create returns
 * MiuraTransportImpl bound to an events loop.
 */
package com.zalsavel.payments.android.readers.vendors.miura

import com.zalsavel.payments.android.readers.manager.ReadersManagerKt
import com.zalsavel.android.commons.thread.EventsLoop
import com.zalsavel.payments.android.bluetooth.CharacteristicValueWriter
import com.zalsavel.payments.android.bluetooth.Peripheral
import com.zalsavel.payments.android.readers.vendors.miura.command.MiuraContainerReader
import com.zalsavel.payments.android.readers.vendors.miura.command.RequestContainer
import com.zalsavel.payments.android.readers.vendors.miura.command.ResponseContainer

internal interface MiuraTransport {

    fun command(command: Command)

    val state: com.zalsavel.android.commons.state.State<State>

    sealed class Command {
        class Connect(val name: String, val peripheral: Peripheral) : Command() {}
        // noResponse defaults to false and is copied into State.Sent, so observers can tell
        // whether a reply is expected for that send.
        class Send(val container: RequestContainer, val noResponse: Boolean = false) : Command()
        object Disconnect : Command()
    }

    sealed class State {
        object Disconnected : State() {
            override fun toString(): String = "Disconnected"
        }

        /**
         * Connecting keeps the name and peripheral from the Connect command, and its toString
         * includes the name for logging.
         */
        class Connecting(val name: String, val peripheral: Peripheral) : State() {
            override fun toString(): String = "Connecting[$name]"
        }

        class Ready (
            private val reader: MiuraContainerReader,
            private val writer: CharacteristicValueWriter,
        ) : State(), MiuraChannel {
            override fun getReader(): MiuraContainerReader = reader
            override fun getWriter(): CharacteristicValueWriter = writer

            override fun toString(): String = "Ready"
        }

        /**
         * Sent, NotSent and Timeout all hold the RequestContainer involved, so a consumer can
         * identify which request reached that outcome without tracking it separately.
         */
        class Sent (
            private val reader: MiuraContainerReader,
            private val writer: CharacteristicValueWriter,
            val command: RequestContainer,
            val noResponse: Boolean
        ) : State(), MiuraChannel {
            override fun getReader(): MiuraContainerReader = reader
            override fun getWriter(): CharacteristicValueWriter = writer

            override fun toString(): String = "Sent[$noResponse]"
        }

        class NotSent(
            private val reader: MiuraContainerReader,
            private val writer: CharacteristicValueWriter,
            val command: RequestContainer
        ) : State(), MiuraChannel {
            override fun getReader(): MiuraContainerReader = reader
            override fun getWriter(): CharacteristicValueWriter = writer

            override fun toString(): String = "NotSent"
        }

        /**
         * Unlike the other request-bearing states, command here is nullable, so a Received state
         * can hold a response with no matching request attached.
         */
        class Received(
            private val reader: MiuraContainerReader,
            private val writer: CharacteristicValueWriter,
            val command: RequestContainer?,
            val response: ResponseContainer
        ) : State(), MiuraChannel {
            override fun getReader(): MiuraContainerReader = reader
            override fun getWriter(): CharacteristicValueWriter = writer

            override fun toString(): String = "Received"
        }

        class Timeout(
            private val reader: MiuraContainerReader,
            private val writer: CharacteristicValueWriter,
            val command: RequestContainer
        ) : State(), MiuraChannel {
            override fun getReader(): MiuraContainerReader = reader
            override fun getWriter(): CharacteristicValueWriter = writer

            override fun toString(): String = "Timeout"
        }

        object Invalid : State() {
            override fun toString(): String = "Invalid"
        }

        object Disconnecting : State() {
            override fun toString(): String = "Disconnecting"
        }
    }

    companion object {
        /**
         * When no loop is passed, the transport runs on the EventsLoop returned by
         * ReadersManagerKt.getTransport, so separate transports created this way take their loop
         * from that one call.
         */
        fun create(name: String, loop: EventsLoop = ReadersManagerKt.getTransport(EventsLoop.Companion)): MiuraTransport {
            return MiuraTransportImpl(name, loop)
        }
    }
}
