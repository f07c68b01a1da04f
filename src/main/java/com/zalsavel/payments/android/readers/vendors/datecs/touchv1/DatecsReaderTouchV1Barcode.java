/*
 * Exposes the reader's barcode scanner as a BarcodeScanner whose state follows the transport's
 * state. The constructor registers this object as an observer of the transport on the given events
 * loop. onNext then turns each transport state into a scanner state through one of the shared
 * mapper objects. The callback handed to MutableState receives the previous and new state and
 * forwards both to the analytics reporter.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.state.MutableState;
import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScanner;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerAnalyticsReporter;
import com.zalsavel.payments.android.readers.vendors.datecs.crone.Known_commandsKt;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class DatecsReaderTouchV1Barcode
        implements StateObserver<ReaderTouchV1Transport.State>
        , BarcodeScanner
{

    private final String id;
    private final MutableState<State> state;
    private final BarcodeScannerAnalyticsReporter analyticsReporter;

    public DatecsReaderTouchV1Barcode(
            String id,
            BarcodeScannerAnalyticsReporter analyticsReporter,
            ReaderTouchV1Transport transport,
            EventsLoop eventsLoop,
            State startingState
    )
    {
        this.id = id;
        this.analyticsReporter = analyticsReporter;
        // The state must exist before the transport observer is added below, because onNext reads
        // it through getState.
        this.state = MutableState.Companion.create(startingState, (previous, current) -> {
            mutate(previous, current);
            return Unit.INSTANCE;
        });
        // Registration comes last, once every field has been set, so a callback arriving through
        // eventsLoop finds a fully built object.
        transport.getState().addObserver(this, eventsLoop);
    }

    // Bit 0x10 of the mask selects the default starting state, Disconnected
    public DatecsReaderTouchV1Barcode(
            String id,
            BarcodeScannerAnalyticsReporter analyticsReporter,
            ReaderTouchV1Transport transport,
            EventsLoop eventsLoop,
            State startingState,
            int defaultsMask,
            DefaultConstructorMarker marker
    )
    {
        this(id, analyticsReporter, transport, eventsLoop,
                (defaultsMask & 0x10) != 0 ? State.Disconnected.INSTANCE : startingState);
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public MutableState<State> getState()
    {
        return state;
    }

    @Override
    public void onNext(ReaderTouchV1Transport.State value)
    {
        // Only three transport cases change the scanner state. Any other transport state leaves it
        // as it is, and so does a Received response carrying any other command.
        if (value instanceof ReaderTouchV1Transport.State.Disconnected)
        {
            getState().update(DisconnectedStateMapper.INSTANCE);
        }
        else if (value instanceof ReaderTouchV1Transport.State.Ready)
        {
            getState().update(ReadyStateMapper.INSTANCE);
        }
        // Command 1285 carries the scanned barcode data
        else if (value instanceof ReaderTouchV1Transport.State.Received
                && (((ReaderTouchV1Transport.State.Received) value).getResponse().getCommand() == Known_commandsKt.COMMAND_BARCODE_SCANNED))
        {
            // The two updates run in this order. The scanner passes through BarcodeScanned with
            // the decoded barcode and then settles on Connected, ready for the next scan.
            getState().update(new BarcodeScannedStateMapper(value));
            getState().update(ReceivedStateMapper.INSTANCE);
        }
    }

    private void mutate(State previous, State state)
    {
        // Runs from the MutableState callback with both the old and the new state. Nothing is
        // returned to the state itself.
        analyticsReporter.report(previous, state);
    }
}
