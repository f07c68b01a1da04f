/*
 * Exposes location state as an observable State value, plus the last known location. State is a
 * closed set of three singletons: Enabled, Disabled and Denied. Its private constructor lets only
 * the nested classes extend it.
 */
package com.zalsavel.payments.android.core;

public interface LocationInfo {
    com.zalsavel.android.commons.state.State<State> getState();

    LocationData getLastKnown();

    abstract class State {
        private State() {}

        public static final class Enabled extends State {
            public static final Enabled INSTANCE = new Enabled();

            private Enabled() {
                super();
            }
        }

        public static final class Disabled extends State {
            public static final Disabled INSTANCE = new Disabled();

            private Disabled() {
                super();
            }
        }

        public static final class Denied extends State {
            public static final Denied INSTANCE = new Denied();

            private Denied() {
                super();
            }
        }
    }
}
