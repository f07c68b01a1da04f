/*
 * Extends Bluetooth with action, a single entry point that takes commands and events as Action
 * values. Pause, Resume, TurnOn, TurnOff and the four scan start and stop actions carry no data
 * and are shared singletons. The others carry a device address: Bond adds a BondingLock, BondState
 * adds a bond state integer, and Bonded, Connect and Connected hold only the address. Each
 * toString gives a short label with its data, and the labels differ in spacing.
 */
package com.zalsavel.payments.android.bluetooth;

import kotlin.jvm.internal.DefaultConstructorMarker;

public interface BluetoothController extends Bluetooth {
	void action(Action action);

	/**
	 * Every subclass passes null to the marker constructor, which only delegates to the private
	 * one.
	 */
	public abstract static class Action {
		private Action() {
		}

		public Action(DefaultConstructorMarker marker) {
			this();
		}

		public static final class Pause extends Action {
			public static final Pause INSTANCE = new Pause();

			public String toString() {
				return "Pause";
			}

			private Pause() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class Resume extends Action {
			public static final Resume INSTANCE = new Resume();

			public String toString() {
				return "Resume";
			}

			private Resume() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class TurnOn extends Action {
			public static final TurnOn INSTANCE = new TurnOn();

			public String toString() {
				return "TurnOn";
			}

			private TurnOn() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class TurnOff extends Action {
			public static final TurnOff INSTANCE = new TurnOff();

			public String toString() {
				return "TurnOff";
			}

			private TurnOff() {
				super((DefaultConstructorMarker) null);
			}
		}

		/**
		 * Pairs the address with a BondingLock, the same two values Bluetooth.State.Bonding holds
		 * besides its follow-up state.
		 */
		public static final class Bond extends Action {
			private final String address;
			private final BondingLock lock;

			/**
			 * Name-mangled accessor meant for use inside the bluetooth module only, like the other
			 *  getters.
			 */
			public final String getAddress() {
				return this.address;
			}

			public final BondingLock getLock() {
				return this.lock;
			}

			public String toString() {
				return "Bond[" + this.address + ']';
			}

			public Bond(String address, BondingLock lock) {
				super((DefaultConstructorMarker) null);
				this.address = address;
				this.lock = lock;
			}
		}

		/**
		 * Address only; toString gives e.g. Bonded[AA:BB], with no space before the bracket,
		 * unlike Connect.
		 */
		public static final class Bonded extends Action {
			private final String address;

			public final String getAddress() {
				return this.address;
			}

			public String toString() {
				return "Bonded[" + this.address + ']';
			}

			public Bonded(String address) {
				super((DefaultConstructorMarker) null);
				this.address = address;
			}
		}

		/**
		 * The state is kept as given, with no range check; toString shows both values, e.g.
		 * BondState[AA:BB, 10].
		 */
		public static final class BondState extends Action {
			private final String address;
			private final int state;

			public final String getAddress() {
				return this.address;
			}

			public final int getState() {
				return this.state;
			}

			public String toString() {
				return "BondState[" + this.address + ", " + this.state + ']';
			}

			public BondState(String address, int state) {
				super((DefaultConstructorMarker) null);
				this.address = address;
				this.state = state;
			}
		}

		public static final class StartLowEnergyScan extends Action {
			public static final StartLowEnergyScan INSTANCE = new StartLowEnergyScan();

			public String toString() {
				return "StartLowEnergyScan";
			}

			private StartLowEnergyScan() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class StopLowEnergyScan extends Action {
			public static final StopLowEnergyScan INSTANCE = new StopLowEnergyScan();

			public String toString() {
				return "StopLowEnergyScan";
			}

			private StopLowEnergyScan() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class StartClassicScan extends Action {
			public static final StartClassicScan INSTANCE = new StartClassicScan();

			public String toString() {
				return "StartClassicScan";
			}

			private StartClassicScan() {
				super((DefaultConstructorMarker) null);
			}
		}

		public static final class StopClassicScan extends Action {
			public static final StopClassicScan INSTANCE = new StopClassicScan();

			public String toString() {
				return "StopClassicScan";
			}

			private StopClassicScan() {
				super((DefaultConstructorMarker) null);
			}
		}

		/**
		 * Connect and Connected differ only in their labels, e.g. Connect [AA:BB] and Connected
		 * [AA:BB].
		 */
		public static final class Connect extends Action {
			private final String address;

			public final String getAddress() {
				return this.address;
			}

			public String toString() {
				return "Connect [" + this.address + ']';
			}

			public Connect(String address) {
				super((DefaultConstructorMarker) null);
				this.address = address;
			}
		}

		public static final class Connected extends Action {
			private final String address;

			public final String getAddress() {
				return this.address;
			}

			public String toString() {
				return "Connected [" + this.address + ']';
			}

			public Connected(String address) {
				super((DefaultConstructorMarker) null);
				this.address = address;
			}
		}
	}
}
