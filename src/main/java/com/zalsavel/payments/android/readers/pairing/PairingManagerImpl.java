/*
 * Wires the pairing flow together by holding the shared services and handing ReaderSettings
 * factories instead of finished objects. createReaderSettings passes four function objects, each
 * bound to this instance. With them the settings code can create an info loader, a model picker, a
 * scanner for each reader model, and a bonder for each model and device pair, whenever it needs
 * one. Every factory reuses the same eventsLoop, bluetooth, readersManager and other fields, so
 * all objects built from one manager share those services.
 */
package com.zalsavel.payments.android.readers.pairing;

import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.state.State;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.readers.core.ReaderModel;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.manager.ReadersManager;
import com.zalsavel.payments.android.readers.storage.EncryptionKeysStorage;

import java.util.UUID;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReference;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KDeclarationContainer;

public final class PairingManagerImpl implements PairingManager {
    private final ReadersManager readersManager;
    private final Analytics analytics;
    private final RequirementsChecker requirementsChecker;
    private final EncryptionKeysStorage keysStorage;
    private final Bluetooth bluetooth;
    /**
     * Only the model picker factory passes this on; the other factories don't use it.
     */
    private final State<UserConfig> userConfig;
    private final EventsLoop eventsLoop;

    @Override
    public ReaderSettings createReaderSettings() {
        // UUID.randomUUID runs on each call, so two settings objects from the same manager get
        // distinct ids. The four factory objects are also new on each call, but all of them call
        // back into this instance.
        return ReaderSettings.COMPANION.create(
                UUID.randomUUID(),
                readersManager,
                analytics,
                new ReaderInfoLoaderFactory(this),
                new ReaderModelPickerFactory(this),
                new ReaderScannerFactory(this),
                new ReaderBonderFactory(this),
                eventsLoop);
    }

    /**
     * This method is reached only through ReaderInfoLoaderFactory, which is why it can stay
     * private. It needs only the loop, the requirements checker and the readers manager.
     */
    private final ReadersInfoLoader createReaderInfoLoader() {
        return ReadersInfoLoader.Companion.create(
                eventsLoop,
                requirementsChecker,
                readersManager);
    }

    /**
     * The picker gets a scanner factory rather than a scanner, so it can create one scanner for
     * each model it is given. This factory is a separate instance from the one handed to the
     * settings, but it calls the same createReaderScanner.
     */
    private final ReaderModelPicker createReaderModelPicker() {
        return ReaderModelPicker.Companion.create(
                userConfig,
                eventsLoop,
                new ReaderScannerFactory(this));
    }

    /**
     * Each scanner is tied to exactly one ReaderModel and shares this manager's bluetooth and
     * requirements checker.
     */
    private final ReaderScanner createReaderScanner(ReaderModel readerModel) {
        return ReaderScanner.COMPANION.create(
                readerModel,
                bluetooth,
                requirementsChecker);
    }

    /**
     * Splits the Device into its name, address and color because ReaderBonder.Companion.create
     * takes them separately. The switch in that method picks the concrete bonder from the model.
     */
    private final ReaderBonder createReaderBonder(ReaderModel reader, Device device) {
        return ReaderBonder.Companion.create(
                bluetooth,
                readersManager,
                keysStorage,
                reader,
                device.getName(),
                device.getAddress(),
                device.getColor());
    }

    public PairingManagerImpl(
            ReadersManager readersManager,
            Analytics analytics,
            RequirementsChecker requirementsChecker,
            EncryptionKeysStorage keysStorage,
            Bluetooth bluetooth,
            State<UserConfig> userConfig,
            EventsLoop eventsLoop) {
        this.readersManager = readersManager;
        this.analytics = analytics;
        this.requirementsChecker = requirementsChecker;
        this.keysStorage = keysStorage;
        this.bluetooth = bluetooth;
        this.userConfig = userConfig;
        this.eventsLoop = eventsLoop;
    }

    // Function references to the factory methods above, bound to a PairingManagerImpl

    private static final class ReaderInfoLoaderFactory extends FunctionReference implements Function0 {

        /**
         * super(0, pairingManager) sets arity zero and stores the manager as receiver, which
         * invoke casts back.
         */
        ReaderInfoLoaderFactory(PairingManagerImpl pairingManager) {
            super(0, pairingManager);
        }

        @Override
        public Object invoke() {
            // The cast relies on the constructor having stored a PairingManagerImpl as receiver.
            return ((PairingManagerImpl) receiver).createReaderInfoLoader();
        }

        /**
         * getName, getOwner and getSignature describe the referenced method to Kotlin reflection,
         * and FunctionReference equality compares them. If createReaderInfoLoader is renamed or
         * its return type changes, these strings must change with it; the same holds for the three
         * factories below.
         */
        @Override
        public final String getName() {
            return "createReaderInfoLoader";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(PairingManagerImpl.class);
        }

        @Override
        public final String getSignature() {
            return "createReaderInfoLoader()Lcom/zalsavel/payments/android/readers/pairing/ReadersInfoLoader;";
        }
    }

    private static final class ReaderModelPickerFactory extends FunctionReference implements Function0 {

        ReaderModelPickerFactory(PairingManagerImpl pairingManager) {
            super(0, pairingManager);
        }

        @Override
        public Object invoke() {
            return ((PairingManagerImpl) receiver).createReaderModelPicker();
        }

        @Override
        public final String getName() {
            return "createReaderModelPicker";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(PairingManagerImpl.class);
        }

        @Override
        public final String getSignature() {
            return "createReaderModelPicker()Lcom/zalsavel/payments/android/readers/pairing/ReaderModelPicker;";
        }
    }

    /**
     * Arity one: invoke casts its single argument to ReaderModel, so any other argument type
     * throws ClassCastException.
     */
    private static final class ReaderScannerFactory extends FunctionReference implements Function1 {

        ReaderScannerFactory(PairingManagerImpl pairingManager) {
            super(1, pairingManager);
        }

        @Override
        public Object invoke(Object readerModel) {
            return ((PairingManagerImpl) receiver).createReaderScanner((ReaderModel) readerModel);
        }

        @Override
        public final String getName() {
            return "createReaderScanner";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(PairingManagerImpl.class);
        }

        @Override
        public final String getSignature() {
            // The descriptor includes the ReaderModel parameter, so retyping createReaderScanner's
            // parameter also means updating this string.
            return "createReaderScanner(Lcom/zalsavel/payments/android/readers/core/ReaderModel;)Lcom/zalsavel/payments/android/readers/pairing/ReaderScanner;";
        }
    }

    /**
     * Arity two, with arguments in the order model then device. Passing them in the other order
     * makes the casts in invoke throw.
     */
    private static final class ReaderBonderFactory extends FunctionReference implements Function2 {

        ReaderBonderFactory(PairingManagerImpl pairingManager) {
            super(2, pairingManager);
        }

        @Override
        public Object invoke(Object reader, Object device) {
            return ((PairingManagerImpl) receiver).createReaderBonder((ReaderModel) reader, (Device) device);
        }

        @Override
        public final String getName() {
            return "createReaderBonder";
        }

        @Override
        public final KDeclarationContainer getOwner() {
            return Reflection.getOrCreateKotlinClass(PairingManagerImpl.class);
        }

        @Override
        public final String getSignature() {
            return "createReaderBonder(Lcom/zalsavel/payments/android/readers/core/ReaderModel;Lcom/zalsavel/payments/android/readers/pairing/Device;)Lcom/zalsavel/payments/android/readers/pairing/ReaderBonder;";
        }
    }
}
