/*
 * Describes a refund as an id, a transaction reference, a state holder and an action input, with
 * closed hierarchies for its states and actions. Every State and Action subclass is nested here,
 * and private constructors keep code outside Refund from adding more, so instanceof checks over
 * the listed classes cover every case. States after Initial carry RefundInfo, and Verifying,
 * Completed and Failed also hold auth, a payload or a failure reason. Actions split into Start,
 * Confirm and Cancel plus Internal ones that carry verification and completion results.
 */
package com.zalsavel.payments.android.payment.refunds;

import android.app.Activity;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.payments.android.payment.TransactionReference;

import java.util.UUID;

public interface Refund {
    UUID getId();

    TransactionReference getReference();

    /**
     * Returns the library's State wrapper around this interface's own State, hence the fully
     * qualified name to avoid the clash.
     */
    com.zalsavel.android.commons.state.State<State> getState();

    void action(Action action);

    abstract class State {
        /**
         * Private constructor: only classes nested in Refund can extend State, so the six nested
         * states form the whole set.
         */
        private State() {
        }

        public static final class Initial extends State {
            /**
             * Initial has no fields, so one shared instance is used. No equals is overridden, so
             * comparison is by identity or instanceof.
             */
            public static final Initial INSTANCE = new Initial();

            private Initial() {
                super();
            }

            /**
             * Returns only the state name; carried fields such as RefundInfo do not appear in this
             * text.
             */
            public String toString() {
                return "Initial";
            }
        }

        public static final class Verifying extends State {
            private final RefundInfo refundInfo;
            /**
             * Verifying is the only state that holds an auth object alongside the refund info.
             */
            private final ZalsaVelAuth auth;

            public final ZalsaVelAuth getAuth() {
                return auth;
            }

            public final RefundInfo getRefundInfo() {
                return refundInfo;
            }

            public Verifying(RefundInfo refundInfo, ZalsaVelAuth auth) {
                super();
                this.refundInfo = refundInfo;
                this.auth = auth;
            }

            public String toString() {
                return "Verifying";
            }
        }

        public static final class WaitingConfirmation extends State {
            private final RefundInfo refundInfo;

            public final RefundInfo getRefundInfo() {
                return refundInfo;
            }

            public WaitingConfirmation(RefundInfo refundInfo) {
                super();
                this.refundInfo = refundInfo;
            }

            public String toString() {
                return "WaitingConfirmation";
            }
        }

        public static final class Refunding extends State {
            private final RefundInfo refundInfo;

            public final RefundInfo getRefundInfo() {
                return refundInfo;
            }

            public Refunding(RefundInfo refundInfo) {
                super();
                this.refundInfo = refundInfo;
            }

            public String toString() {
                return "Refunding";
            }
        }

        public static final class Completed extends State {
            private final RefundInfo refundInfo;
            /**
             * This state holds both the refund info and the payload, whereas
             * Action.Internal.Completed holds only the payload.
             */
            private final RefundPayload payload;

            public final RefundPayload getPayload() {
                return payload;
            }

            public final RefundInfo getRefundInfo() {
                return refundInfo;
            }

            public Completed(RefundInfo refundInfo, RefundPayload payload) {
                super();
                this.refundInfo = refundInfo;
                this.payload = payload;
            }

            public String toString() {
                return "Completed";
            }
        }

        public static final class Failed extends State {
            private final RefundInfo refundInfo;
            /**
             * The failure reason is kept with the refund info, so a Failed state still exposes
             * that info.
             */
            private final RefundFailureReason reason;

            public final RefundFailureReason getReason() {
                return reason;
            }

            public final RefundInfo getRefundInfo() {
                return refundInfo;
            }

            public Failed(RefundInfo refundInfo, RefundFailureReason reason) {
                super();
                this.refundInfo = refundInfo;
                this.reason = reason;
            }

            public String toString() {
                return "Failed";
            }
        }

    }

    abstract class Action {
        /**
         * As with State, the private constructor closes Action to the subclasses nested here.
         */
        private Action() {
        }

        public static final class Start extends Action {
            public static final Start INSTANCE = new Start();

            private Start() {
                super();
            }

            public String toString() {
                return "Start";
            }
        }

        public static final class Confirm extends Action {
            private final Activity host;
            /**
             * It is a boxed Integer so that it can be null, and the one-argument constructor
             * leaves it null.
             */
            private final Integer toolbarColor;

            public final Activity getHost() {
                return host;
            }

            public final Integer getToolbarColor() {
                return toolbarColor;
            }

            public Confirm(Activity host, Integer toolbarColor) {
                super();
                this.host = host;
                this.toolbarColor = toolbarColor;
            }

            public Confirm(Activity host) {
                this(host, null);
            }

            public String toString() {
                return "Confirm";
            }
        }

        public static final class Cancel extends Action {
            public static final Cancel INSTANCE = new Cancel();

            private Cancel() {
                super();
            }

            public String toString() {
                return "Cancel";
            }
        }

        public static abstract class Internal extends Action {
            /**
             * Private constructor: only the four classes nested below extend Internal.
             */
            private Internal() {
                super();
            }

            public static final class VerificationComplete extends Internal {
                /**
                 * A singleton like the other field-less actions, compared by identity or
                 * instanceof.
                 */
                public static final VerificationComplete INSTANCE = new VerificationComplete();

                private VerificationComplete() {
                    super();
                }

                public String toString() {
                    return "VerificationComplete";
                }
            }

            public static final class VerificationFailed extends Internal {
                public static final VerificationFailed INSTANCE = new VerificationFailed();

                private VerificationFailed() {
                    super();
                }

                public String toString() {
                    return "VerificationFailed";
                }
            }

            /**
             * Shares its simple name with State.Completed, so qualify it as
             * Action.Internal.Completed when both are in scope.
             */
            public static final class Completed extends Internal {
                private final RefundPayload payload;

                public final RefundPayload getPayload() {
                    return payload;
                }

                public Completed(RefundPayload payload) {
                    super();
                    this.payload = payload;
                }

                public String toString() {
                    return "Completed";
                }
            }

            public static final class Failed extends Internal {
                /**
                 * The reason has the same type as the one the Failed state carries.
                 */
                private final RefundFailureReason reason;

                public final RefundFailureReason getReason() {
                    return reason;
                }

                public Failed(RefundFailureReason reason) {
                    super();
                    this.reason = reason;
                }

                public String toString() {
                    return "Failed";
                }
            }

        }
    }
}
