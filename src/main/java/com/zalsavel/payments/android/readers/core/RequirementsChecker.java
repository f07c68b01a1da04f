/*
 * Exposes an observable requirements state that is either Granted, a single shared instance, or
 * Denied carrying a list of Requirement values. The private State constructor means only these two
 * nested classes can extend it. Companion.create builds a RequirementsCheckerImpl from auth,
 * location info, Bluetooth and the events loop used for the checks.
 */
package com.zalsavel.payments.android.readers.core;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.commons.thread.EventsLoop;
import com.zalsavel.payments.android.bluetooth.Bluetooth;
import com.zalsavel.payments.android.core.LocationInfo;

import java.util.List;

public abstract interface RequirementsChecker {
    public abstract com.zalsavel.android.commons.state.State<State> getState();

    abstract class State {
        private State() {
        }

        public static final class Granted extends State {
            public static final State.Granted INSTANCE = new State.Granted();

            private Granted() {
                super();
            }
        }

        public static final class Denied extends State {
            private final List<Requirement> requirements;

            public Denied(List<? extends Requirement> requirements) {
                super();
                // Stores the caller's list itself rather than a copy, so changes the caller makes
                // later show through getRequirements.
                this.requirements = (List<Requirement>) requirements;
            }

            public final List<Requirement> getRequirements() {
                return requirements;
            }
        }
    }

    Companion Companion = new Companion();

    public static final class Companion {
        public final RequirementsChecker create(ZalsaVelAuth zalsaVel, LocationInfo locationInfo, Bluetooth bluetooth, EventsLoop checksLooper) {
            // The fifth constructor argument keeps its default
            return new RequirementsCheckerImpl(zalsaVel, locationInfo, bluetooth, checksLooper);
        }

        private Companion() {
        }
    }
}
