/*
 * Declares the entry point of the pairing flow, a single method that produces ReaderSettings. Its
 * Companion's create method is the only shown way to get an implementation. The companion passes
 * its seven dependencies unchanged to PairingManagerImpl, so callers depend only on this
 * interface.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage;

public interface PairingManager {

    Companion Companion = new Companion();

    /**
     * In PairingManagerImpl, each call builds a new settings object with a new random id.
     */
    ReaderSettings createReaderSettings();

    final class Companion {

        private Companion() {

        }

        public final PairingManager create(
                ReadersManager readersManager,
                Analytics analytics,
                RequirementsChecker requirementsChecker,
                EncryptionKeysStorage keysStorage,
                Bluetooth bluetooth,
                State<UserConfig> userConfig,
                EventsLoop eventsLoop) {
            return new PairingManagerImpl(
                    readersManager,
                    analytics,
                    requirementsChecker,
                    keysStorage,
                    bluetooth,
                    userConfig,
                    eventsLoop);
        }
    }
}
