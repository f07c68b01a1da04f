/*
 * Function object of one argument that builds a PairingManager for a given ReadersManager from the
 * dependencies captured at construction. ReadersManager.Companion.create passes one to
 * ReadersManagerImpl along with the low-cost requirements checker, the user profile state and the
 * shared readers loop.
 */
package com.zalsavel.payments.android.readers.manager;

import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.pairing.PairingManager;
import com.zalsavel.payments.android.readers.storage.Storage;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class PairingManagerFactory extends Lambda implements Function1 {
    final Analytics analytics;
    final RequirementsChecker checker;
    final Storage storage;
    final Bluetooth bluetooth;
    final State state;
    final EventsLoop loop;

    public final PairingManager createPairingManager(ReadersManager receiver) {
        // The encryption keys come from storage at each call rather than being captured, and the
        // receiver becomes the pairing manager's owner.
        return PairingManager.Companion.create(receiver, analytics, checker, storage.getEncryptionKeys(), bluetooth, state, loop);
    }

    @Override
    public Object invoke(Object readersManager) {
        return this.createPairingManager((ReadersManager)readersManager);
    }

    PairingManagerFactory(Analytics analytics, RequirementsChecker checker, Storage storage, Bluetooth bluetooth, State state, EventsLoop loop) {
        // Arity 1 tells Lambda this function takes one argument.
        super(1);
        this.analytics = analytics;
        this.checker = checker;
        this.storage = storage;
        this.bluetooth = bluetooth;
        this.state = state;
        this.loop = loop;
    }
}
