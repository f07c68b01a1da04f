/*
 * Reacts to readers manager state updates by saving one reader under the tag from its info. When
 * the manager has no readers, or none with that tag, it builds a reader info record and a reader
 * from the factory and sends a save action to the manager. States of any other kind are ignored,
 * and a matching tag ends the call before anything is built.
 */
package com.zalsavel.payments.android.readers.vendors.datecs.touchv1;

import com.zalsavel.android.commons.state.StateObserver;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderCapabilities;
import com.zalsavel.payments.android.readers.core.ReaderColor;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo;
import com.zalsavel.payments.android.readers.manager.ReadersManager;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

final class ReaderSaver implements StateObserver<ReadersManager.State> {

    private final DatecsReaderTouchV1Info info;
    private final ReadersManager manager;
    private final Function0<? extends Reader> readerFactory;

    public ReaderSaver(DatecsReaderTouchV1Info info, ReadersManager manager, Function0<? extends Reader> readerFactory) {
        this.info = info;
        this.manager = manager;
        this.readerFactory = readerFactory;
    }

    @Override
    public void onNext(ReadersManager.State state) {
        // Empty goes straight to the save; a state that is neither Empty nor HasReaders returns
        // without an action.
        if (!(state instanceof ReadersManager.State.Empty)) {
            if (!(state instanceof ReadersManager.State.HasReaders)) {
                return;
            }
            // Save the reader only when none with the same tag is known yet
            for (CardReaderState reader : ((ReadersManager.State.HasReaders) state).getReaders()) {
                // A listed reader whose tag equals the info's tag ends the call here, so the
                // factory is never invoked for a reader that is already saved.
                if (Intrinsics.areEqual(reader.getTag(), info.getTag())) {
                    return;
                }
            }
        }

        // The fourth software info argument takes its default value
        CardReaderInfo readerInfo = new CardReaderInfo(ReaderModel.DatecsTouchV1, info.getName(), ReaderColor.Unknown, "",
                new ReaderCapabilities(false, true, false, true), new ReaderSoftwareInfo(0L, "", "", null));

        // The reader comes from the factory only at this point; the save action carries the tag,
        // the descriptive record with the model, name and fixed capability flags, and the reader
        // together.
        manager.action(new ReadersManager.Action.Save(info.getTag(), readerInfo, readerFactory.invoke()));
    }
}
