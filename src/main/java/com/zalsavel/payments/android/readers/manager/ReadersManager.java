/*
 * Public contract for the card reader manager. Callers drive it by sending Action values to
 * action(), read its State through a state holder, and reach its pairing and transaction managers.
 * Action and State are closed hierarchies whose stateless members are singletons. Companion.create
 * builds the whole subsystem on one shared readers loop: requirement checkers, storage, an ordered
 * list of reader state managers and the transaction manager. It then constructs ReadersManagerImpl
 * and hands that back to the Datecs Touch V1 manager before returning it.
 */
package com.zalsavel.payments.android.readers.manager;

import android.content.Context;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.auth.model.UserConfig;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;
import com.zalsavel.payments.android.analytics.Analytics;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfo;
import com.zalsavel.payments.android.payment.TransactionsManager;
import com.zalsavel.payments.android.peripherals.barcode.BarcodeScannerManager;
import com.zalsavel.payments.android.readers.CardReaderState;
import com.zalsavel.payments.android.readers.configuration.ReaderConfigurationAnalyticsReporter;
import com.zalsavel.payments.android.readers.configuration.ReaderConfiguratorImpl;
import com.zalsavel.payments.android.readers.configuration.ReaderConfiguratorStarter;
import com.zalsavel.payments.android.readers.core.CardReaderInfo;
import com.zalsavel.payments.android.readers.core.Reader;
import com.zalsavel.payments.android.readers.core.ReaderStateManager;
import com.zalsavel.payments.android.readers.core.Requirement;
import com.zalsavel.payments.android.readers.core.RequirementsChecker;
import com.zalsavel.payments.android.readers.core.RequirementsCheckerKt;
import com.zalsavel.payments.android.readers.core.Translations;
import com.zalsavel.payments.android.readers.pairing.PairingManager;
import com.zalsavel.payments.android.readers.storage.Storage;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsKnockerUpper;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsReaderV2Authorizer;
import com.zalsavel.payments.android.readers.vendors.datecs.DatecsSleepMonitor;
import com.zalsavel.payments.android.readers.vendors.datecs.touchv1.DatecsReaderTouchV1Manager;
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdaterImpl;
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsSoftwareUpdaterStarter;
import com.zalsavel.payments.android.readers.vendors.datecs.update.DatecsUpdateDescriptorsFetcherImpl;
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjector;
import com.zalsavel.payments.android.readers.vendors.miura.keyinject.MiuraKeyInjectorStarter;

import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public interface ReadersManager {

	/**
	 * Shared Companion instance, so callers write ReadersManager.Companion.create(...).
	 */
	Companion Companion = ReadersManager.Companion.$$INSTANCE;

	/**
	 * Sends an event to the manager; the nested Action subclasses are the complete set it can
	 * receive.
	 */
	void action(Action action);

	/**
	 * Returns the holder of the manager's State rather than a single snapshot value.
	 */
	com.zalsavel.android.commons.state.State<State> getState();
	PairingManager getPairingManager();
	TransactionsManager getTransactionsManager();

	abstract class Action {

		/**
		 * A private constructor means only the nested classes can extend Action, so handlers can
		 * treat the subclass set as complete.
		 */
		private Action() {

		}

		public static final class Start extends Action {

			/**
			 * Start has one instance and no data, so identity comparison is enough to recognise
			 * it.
			 */
			public static final Action.Start INSTANCE = new Action.Start();

			private Start() {
			}

			@Override
			public String toString() {
				return "Start";
			}
		}

		public static final class Stop extends Action {

			/**
			 * Single data-free instance, like Start.
			 */
			public static final Action.Stop INSTANCE = new Action.Stop();

			private Stop() {
			}

			@Override
			public String toString() {
				return "Stop";
			}
		}

		/**
		 * Carries a tag, the reader's CardReaderInfo and its Reader instance; none are checked for
		 * null here.
		 */
		public static final class Save extends Action {
			private final String tag;
			private final CardReaderInfo info;
			private final Reader reader;

			public final String getTag() {
				return this.tag;
			}

			public final CardReaderInfo getInfo() {
				return this.info;
			}

			public final Reader getReader() {
				return this.reader;
			}

			public Save(String tag, CardReaderInfo info, Reader reader) {
				super();
				this.tag = tag;
				this.info = info;
				this.reader = reader;
			}

			@Override
			public String toString() {
				// Only the action name is returned, so log and error messages leave out the tag,
				// info and reader.
				return "Save";
			}

		}

		/**
		 * The tag is the only data this action supplies.
		 */
		public static final class Forget extends Action {
			private final String tag;

			public Forget(String tag) {
				super();
				this.tag = tag;
			}

			public final String getTag() {
				return this.tag;
			}

			@Override
			public String toString() {
				return "Forget";
			}
		}

		/**
		 * Wraps one CardReaderState update.
		 */
		public static final class ReaderStateChanged extends Action {
			private final CardReaderState state;

			public ReaderStateChanged(CardReaderState state) {
				super();
				this.state = state;
			}

			public final CardReaderState getState() {
				return this.state;
			}

			@Override
			public String toString() {
				return "ReaderStateChanged";
			}
		}

		/**
		 * Carries the user configuration as given, with no null check.
		 */
		public static final class ProfileStateChanged extends Action {
			private final UserConfig user;

			public ProfileStateChanged(UserConfig user) {
				super();
				this.user = user;
			}

			public final UserConfig getUser() {
				return this.user;
			}

			@Override
			public String toString() {
				return "ProfileStateChanged";
			}
		}

		public static final class RestoreReaders extends Action {
			/**
			 * One tag and info pair per reader. The list is stored by reference, not copied, so
			 * later changes to the passed list show through getReaders.
			 */
			private final List<Pair<String, CardReaderInfo>> readers;
			private final UserConfig user;

			public RestoreReaders(List<Pair<String, CardReaderInfo>> readers, UserConfig user) {
				super();
				this.readers = readers;
				this.user = user;
			}

			public final List<Pair<String, CardReaderInfo>> getReaders() {
				return this.readers;
			}

			public final UserConfig getUser() {
				return this.user;
			}

			@Override
			public String toString() {
				return "RestoreReaders";
			}
		}

	}

	/**
	 * Closed set of manager states, built the same way as Action. Paused, Loading, Empty and
	 * HasReaders each carry the UserConfig they apply to; Initial and NoUserProfile carry none.
	 */
	abstract class State {

		private State() {
		}

		public static final class Initial extends State {

			/**
			 * Single data-free instance, compared by identity.
			 */
			public static final State.Initial INSTANCE = new State.Initial();

			private Initial() {
			}

			@Override
			public String toString() {
				return "Initial";
			}
		}

		public static final class NoUserProfile extends State {

			/**
			 * Single data-free instance, like Initial.
			 */
			public static final State.NoUserProfile INSTANCE = new State.NoUserProfile();

			private NoUserProfile() {
			}

			@Override
			public String toString() {
				return "NoUserProfile";
			}
		}

		public static final class Paused extends State {
			private final UserConfig user;


			public final UserConfig getUser() {
				return this.user;
			}


			public Paused(UserConfig user) {
				super();
				this.user = user;
			}

			@Override
			public String toString() {
				return "Paused";
			}

		}

		public static final class Loading extends State {

			private final UserConfig user;

			public Loading(UserConfig user) {
				super();
				this.user = user;
			}

			public final UserConfig getUser() {
				return this.user;
			}

			@Override
			public String toString() {
				return "Loading";
			}
		}

		public static final class Empty extends State {

			private final UserConfig user;

			public Empty(UserConfig user) {
				super();
				this.user = user;
			}

			public final UserConfig getUser() {
				return this.user;
			}

			@Override
			public String toString() {
				return "Empty";
			}
		}

		public static final class HasReaders extends State {

			private final UserConfig user;
			/**
			 * One CardReaderState per reader.
			 */
			private final List<CardReaderState> readers;
			/**
			 * Observers kept under string keys, the same key type the factories take as the vendor
			 * address.
			 */
			private final Map<String, CardReaderStateObserver> observers;

			public final UserConfig getUser() {
				return this.user;
			}

			public final List<CardReaderState> getReaders() {
				return this.readers;
			}
			public final Map<String, CardReaderStateObserver> getObservers() {
				return this.observers;
			}

			/**
			 * The wildcard parameters accept collections of subtypes. The unchecked casts store
			 * those collections without copying, so later changes to them show through the
			 * getters.
			 */
			public HasReaders(UserConfig user, List<? extends CardReaderState> readers, Map<String, ? extends CardReaderStateObserver> observers) {
				this.user = user;
				this.readers = (List<CardReaderState>) readers;
				this.observers = (Map<String, CardReaderStateObserver>) observers;
			}

			@Override
			public String toString() {
				return "HasReaders";
			}
		}

	}

	final class Companion {
		static final Companion $$INSTANCE;

		private Companion() {
		}

		public final ReadersManager create(Context context, Bluetooth bluetooth, Network network, AppInfo info, ZalsaVelAuth auth, Analytics analytics, Translations translations, BarcodeScannerManager barcodeScannerManager, LocationInfo locationInfo) {
			// Every component built below receives this one lazily created readers loop, so all of
			// them run on the same loop.
			EventsLoop readers = ReadersManagerKt.getReaders(EventsLoop.Companion);
			// The Touch V1 manager comes first because its info picks the checkers below. It also
			// receives the finished manager at the end.
			DatecsReaderTouchV1Manager factory = DatecsReaderTouchV1Manager.Companion.create(context, analytics, readers);
			RequirementsChecker checker = RequirementsChecker.Companion.create(auth, locationInfo, bluetooth, readers);
			// Touch hardware only checks a subset of the requirements
			RequirementsChecker openSavedReaderChecker = factory.getInfo().isDatecsReaderTouchHardware() ? RequirementsCheckerKt.toFiltered(checker, CollectionsKt.listOf(new Requirement[]{Requirement.Authentication, Requirement.FineLocationPermission, Requirement.LocationEnabled}), readers) : checker;
			// On Touch hardware the pairing checker keeps only Authentication. The checker for
			// opening saved readers keeps Authentication, FineLocationPermission and
			// LocationEnabled. On other hardware both reuse the full checker.
			RequirementsChecker openSavedReaderCheckerLowCost = factory.getInfo().isDatecsReaderTouchHardware() ? RequirementsCheckerKt.toFiltered(checker, CollectionsKt.listOf(Requirement.Authentication), readers) : checker;
			// Storage is scoped by the device id; its encryption keys, configuration, update and
			// reader stores feed the components below.
			Storage storage = Storage.Companion.create(context, info.getDeviceId());
			// The list is mutable because the transaction manager's state managers are appended to
			// it next, after these eleven.
			List stateManagers = CollectionsKt.mutableListOf(new ReaderStateManager[]{new DatecsReaderV2Authorizer(storage.getEncryptionKeys(), readers), new ReaderConfiguratorImpl(storage.getConfiguration(), network, info, Platform.Companion, locationInfo, auth.getUserConfigState(), translations, readers), new ReaderConfiguratorStarter(network, readers), new DatecsKnockerUpper(storage.getEncryptionKeys(), readers), new DatecsUpdateDescriptorsFetcherImpl(network, translations, readers), new DatecsSoftwareUpdaterImpl(storage.getUpdate(), network, info, Platform.Companion.getInfo(), locationInfo, auth.getAuthState(), readers), new DatecsSoftwareUpdaterStarter(network, readers), MiuraKeyInjector.Companion.invoke(network, info, Platform.Companion, translations, locationInfo, auth.getAuthState()), new MiuraKeyInjectorStarter(network, readers), new DatecsSleepMonitor(readers), new ReaderConfigurationAnalyticsReporter(analytics, readers, info)});
			com.zalsavel.android.commons.state.State profiles = auth.getUserConfigState();
			// One holder is given to both TransactionsManager and ReadersManagerImpl, so the two
			// share the same instance.
			AvailableReadersHolder availableHolder = AvailableReadersHolder.COMPANION.create();
			// TransactionsManager gets the saved-reader checker, not the low-cost one used for
			// pairing.
			TransactionsManager transactions = TransactionsManager.Companion.create(context, network, info, locationInfo, auth, analytics, translations, availableHolder, openSavedReaderChecker);
			CollectionsKt.addAll(stateManagers, transactions.getStateManagers());
			// The three factories let the implementation build readers, state observers and its
			// pairing manager on demand from the dependencies created above.
			ReadersManagerImpl manager = new ReadersManagerImpl(stateManagers, transactions, availableHolder, storage.getReaders(), new ReaderFactory(factory, bluetooth), new StateObserverFactory(analytics, storage, translations, readers), new PairingManagerFactory(analytics, openSavedReaderCheckerLowCost, storage, bluetooth, profiles, readers), profiles, readers);
			// This must follow construction, since the Touch V1 manager was created before the
			// manager existed; it closes the reference cycle between them.
			factory.inject(manager, barcodeScannerManager);
			return manager;
		}

		static {
			// Eager singleton behind the Companion field.
			Companion instance = new Companion();
			$$INSTANCE = instance;
		}
	}
}
