/*
 * Defines the Bluetooth facade: observable state, peripherals built from an address and address
 * type or from a platform device, bonding with a timeout, start and stop, and scanning with
 * settings. Companion.create builds a BluetoothImpl from the platform version, the platform
 * Bluetooth handle and a new broadcasts receiver, and every instance it returns shares the one
 * events loop held by Companion. State subclasses with no data are singletons, while Bonding,
 * Connecting and the two Stopping states each keep a follow-up state.
 */
package com.zalsavel.payments.android.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.android.commons.util.Platform;

import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface Bluetooth {
	// Qualified so that the nested class's instance is read, not the field being declared.
	Companion Companion = Bluetooth.Companion.INSTANCE;

	com.zalsavel.android.commons.state.State<State> getState();

	Peripheral peripheral(String address, int addressType);

	Peripheral peripheral(BluetoothDevice device);

	BondResult bondWith(Peripheral peripheral, long timeout, TimeUnit unit);

	void start();

	void stop();

	BluetoothScanner scan(ScannerSettings settings);

	public static final class Companion {
		/**
		 * Static, so it is created once when Companion initializes, ahead of INSTANCE, and reused
		 * by every create call and by getEventsLoop.
		 */
		private static final EventsLoop eventsLoop = EventsLoop.Companion.create("bluetooth");
		public static final Companion INSTANCE = new Companion();

		private Companion() {
		}

		/**
		 * Each call makes a new BluetoothImpl and a new receiver from
		 * BluetoothBroadcastsReceiver.Companion.invoke, but never a new events loop.
		 */
		public final Bluetooth create(Context context) {
			BluetoothBroadcastsReceiver.Companion receiverFactory = BluetoothBroadcastsReceiver.Companion;
			// The fifth argument is the shared "bluetooth" loop, BluetoothImpl's default.
			return (Bluetooth) (new BluetoothImpl(context, Platform.Companion.getVersion(),
			                                      Platform.Companion.getBluetooth(),
			                                      receiverFactory.invoke(), eventsLoop));
		}

		/**
		 * Name-mangled accessor meant for use inside the bluetooth module only; the other
		 *  getters follow the same rule.
		 */
		public final EventsLoop getEventsLoop() {
			return eventsLoop;
		}
	}

	/**
	 * Every subclass here passes null to the marker constructor, which only delegates to the
	 * private one.
	 */
	public abstract static class State {
		private State() {
		}

		public State(DefaultConstructorMarker marker) {
			this();
		}

		public static final class Disabled extends State {
			public static final Disabled INSTANCE = new Disabled();

			public String toString() {
				return "Disabled";
			}

			private Disabled() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class Working extends State {
			public static final Working INSTANCE = new Working();

			public String toString() {
				return "Working";
			}

			private Working() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class Stopped extends State {
			public static final Stopped INSTANCE = new Stopped();

			public String toString() {
				return "Stopped";
			}

			private Stopped() {
				super((DefaultConstructorMarker) null);
			}
		}

		/**
		 * Carries the address, a BondingLock and a follow-up state; toString shows only the
		 * address, e.g. Bonding(AA:BB).
		 */
		public static final class Bonding extends State {
			private final String address;
			private final BondingLock lock;
			private final State nextState;

			public final String getAddress() {
				return this.address;
			}

			public final BondingLock getLock() {
				return this.lock;
			}

			public final State getNextState() {
				return this.nextState;
			}

			public String toString() {
				return "Bonding(" + this.address + ")";
			}

			public Bonding(String address, BondingLock lock, State nextState) {
				super((DefaultConstructorMarker) null);
				this.address = address;
				this.lock = lock;
				this.nextState = nextState;
			}
		}

		public static final class LowEnergyScanning extends State {
			public static final LowEnergyScanning INSTANCE = new LowEnergyScanning();

			public String toString() {
				return "LowEnergyScanning";
			}

			private LowEnergyScanning() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class ClassicScanning extends State {
			public static final ClassicScanning INSTANCE = new ClassicScanning();

			public String toString() {
				return "ClassicScanning";
			}

			private ClassicScanning() {
				super((DefaultConstructorMarker) null);
			}
		}

		/**
		 * toString nests the follow-up label with two spaces before the bracket, e.g.
		 * StoppingLowEnergyScan  [Working].
		 */
		public static final class StoppingLowEnergyScan extends State {
			private final State nextState;

			public final State getNextState() {
				return this.nextState;
			}

			public String toString() {
				return "StoppingLowEnergyScan  [" + this.nextState + ']';
			}

			public StoppingLowEnergyScan(State nextState) {
				super((DefaultConstructorMarker) null);
				this.nextState = nextState;
			}
		}

		/**
		 * Same shape as StoppingLowEnergyScan, but its label has a single space, e.g.
		 * StoppingClassicScan [Stopped].
		 */
		public static final class StoppingClassicScan extends State {
			private final State nextState;

			public final State getNextState() {
				return this.nextState;
			}

			public String toString() {
				return "StoppingClassicScan [" + this.nextState + ']';
			}

			public StoppingClassicScan(State nextState) {
				super((DefaultConstructorMarker) null);
				this.nextState = nextState;
			}
		}

		/**
		 * Address plus follow-up state; toString shows only the address, e.g. Connecting[AA:BB].
		 */
		public static final class Connecting extends State {
			private final String address;
			private final State nextState;

			public final String getAddress() {
				return this.address;
			}

			public final State getNextState() {
				return this.nextState;
			}

			public String toString() {
				return "Connecting[" + this.address + ']';
			}

			public Connecting(String address, State nextState) {
				super((DefaultConstructorMarker) null);
				this.address = address;
				this.nextState = nextState;
			}
		}
	}
}
