/*
 * Declares the refund API. Callers send Actions through action, observe a State that is either
 * Empty or holds active and finished refunds, and look up a card payment by token through a
 * success/failure Callback. Action and State are sealed with private constructors, so only their
 * nested subclasses can exist. Companion.create wires a RefundImplFactory into RefundsManagerImpl
 * so that each RefundInfo can be turned into a RefundImpl.
 */
package com.zalsavel.payments.android.payment.refunds;

import com.zalsavel.android.auth.ZalsaVelAuth;
import com.zalsavel.android.commons.network.Network;
import com.zalsavel.payments.android.core.AppInfo;
import com.zalsavel.payments.android.core.LocationInfo;
import com.zalsavel.payments.android.readers.core.Translations;

import java.util.List;
import java.util.UUID;

public interface RefundsManager {

	Companion Companion = new Companion();

	void action(Action action);

	com.zalsavel.android.commons.state.State<State> getState();

	void retrieveCardPayment(String token, Callback<CardPaymentPayload, RetrieveCardPaymentFailureReason> callback);

	abstract sealed class Action permits Action.ScheduleRefund, Action.Internal {

		private Action() {
		}

		public static final class ScheduleRefund extends Action {
			private final RefundInfo refundInfo;

			public ScheduleRefund(RefundInfo refundInfo) {
				this.refundInfo = refundInfo;
			}

			public final RefundInfo getRefundInfo() {
				return refundInfo;
			}

			@Override
			public String toString() {
				// The label shows only the refund reference id, which keeps log output short.
				return "ScheduleRefund[" + refundInfo.getReference().getId() + "]";
			}
		}

		/**
		 * RefundFinished sits under Internal, which separates it from ScheduleRefund, the action
		 * that callers create directly.
		 */
		public abstract static sealed class Internal extends Action permits Internal.RefundFinished {

			private Internal() {
			}

			public static final class RefundFinished extends Action.Internal {
				private final UUID id;

				public RefundFinished(UUID id) {
					this.id = id;
				}

				public final UUID getId() {
					return id;
				}
			}
		}
	}

	/**
	 * Each request reports its outcome through exactly one of these two methods, with E carrying
	 * the typed failure reason.
	 */
	interface Callback<T, E> {
		void onSuccess(T result);

		void onFailure(E failureReason);
	}

	abstract sealed class State permits State.Empty, State.HasRefunds {

		private State() {
		}

		/**
		 * Empty is a singleton, so callers can compare it by identity against INSTANCE.
		 */
		public static final class Empty extends State {
			public static final State.Empty INSTANCE = new State.Empty();

			private Empty() {
			}

			@Override
			public String toString() {
				return "Empty";
			}
		}

		public static final class HasRefunds extends State {
			private final List<Refund> active;
			private final List<Refund> finished;

			/**
			 * The cast only re-types the references; the lists are stored as passed, not copied,
			 * so later changes by the caller show through the getters.
			 */
			@SuppressWarnings("unchecked")
			public HasRefunds(List<? extends Refund> active, List<? extends Refund> finished) {
				this.active = (List<Refund>) active;
				this.finished = (List<Refund>) finished;
			}

			public final List<Refund> getActive() {
				return active;
			}

			public final List<Refund> getFinished() {
				return finished;
			}

			@Override
			public String toString() {
				return "HasRefunds";
			}
		}
	}

	final class Companion {

		private Companion() {
		}

		/**
		 * Each call builds a new factory and manager; the translations argument goes to both the
		 * factory and the manager.
		 */
		public final RefundsManager create(
				Class<? extends RefundVerifyActivity> activityClass,
				ZalsaVelAuth auth,
				Network network,
				AppInfo appInfo,
				LocationInfo locationInfo,
				Translations translations) {
			RefundImplFactory refundFactory = new RefundImplFactory(activityClass, auth, network, translations, appInfo, locationInfo);

			// The fifth constructor argument takes its default value
			return new RefundsManagerImpl(
				auth,
				network,
				translations,
				refundFactory
			);
		}
	}
}
