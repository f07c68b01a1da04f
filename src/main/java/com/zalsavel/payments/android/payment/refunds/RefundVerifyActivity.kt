/*
 * Drives authentication for one refund, identified by a UUID extra, and reports the outcome back
 * to that refund. Each RefundsManager state update looks up the refund among the active ones. A
 * missing refund closes the screen, and an auth result already in the intent settles the refund at
 * once. Otherwise a RefundStateVerifier starts watching the refund's own state, and while that
 * state is Verifying its auth object runs verify. The result becomes a VerificationComplete or
 * VerificationFailed action, and then the activity finishes.
 */
package com.zalsavel.payments.android.payment.refunds

import android.app.Activity
import android.os.Bundle

import com.zalsavel.android.auth.Result
import com.zalsavel.android.auth.model.AuthData
import com.zalsavel.android.commons.network.Scope
import com.zalsavel.android.commons.state.StateObserver
import com.zalsavel.payments.android.readers.core.network.toAuthScopes

import java.util.UUID

abstract class RefundVerifyActivity : Activity() {

    abstract val refundsManager: RefundsManager

    /**
     * The intent must carry this extra as a UUID; the cast fails when it is absent or of another
     * type.
     */
    private val refundId
        get() = intent.getSerializableExtra("RefundVerifyActivity.REFUND_ID") as UUID

    /**
     * When the intent carries no color, -1 is passed on to verify.
     */
    private val toolbarColor
        get() = intent.getIntExtra("RefundVerifyActivity.KEY_TOOL_BAR_COLOR", -1)

    /**
     * Created at most once per activity instance, so repeated manager updates do not register
     * another observer on the refund.
     */
    private var refundStateVerifier: RefundStateVerifier? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        refundsManager.state.addObserver(refundsManagerObserver)
    }

    override fun onDestroy() {
        refundsManager.state.removeObserver(refundsManagerObserver)
        super.onDestroy()
    }

    private val refundsManagerObserver = object : StateObserver<RefundsManager.State> {
        override fun onNext(o: RefundsManager.State) {
            when (o) {
                is RefundsManager.State.Empty -> onRefunds(emptyList())
                is RefundsManager.State.HasRefunds -> onRefunds(o.active)
            }
        }
    }

    private fun onRefunds(refunds: List<Refund>) {
        val refund = refunds.firstOrNull { it.id == refundId }

        if (refund == null) {
            finish()
            return
        }

        when {
            // The AuthData extra is checked before the Failure extra, so when both are present the
            // refund is completed.
            intent?.getParcelableExtra<AuthData>("com.zalsavel.android.auth.AuthData") != null -> onComplete(refund)
            intent?.getSerializableExtra("com.zalsavel.android.auth.Failure") is Throwable -> onFailed(refund)
            else -> {
                if (refundStateVerifier == null) {
                    refundStateVerifier = RefundStateVerifier(refund).also { refund.state.addObserver(it) }
                }
            }
        }
    }

    private inner class RefundStateVerifier(private val refund: Refund) : StateObserver<Refund.State> {
        override fun onNext(o: Refund.State) {
            onStateChanged(o)
        }

        private fun onStateChanged(state: Refund.State) {
            // Any state other than Verifying closes the activity without sending a verification
            // action to the refund.
            if (state !is Refund.State.Verifying) {
                finish()
                return
            }

            state.auth.verify(this@RefundVerifyActivity, toolbarColor, Scope.Refund.toAuthScopes()) { result ->
                handleResult(result)
            }
        }

        private fun handleResult(result: Result<AuthData>) {
            result.onFailure { onFailed(refund) }
                    .onSuccess { onComplete(refund) }
        }
    }

    private fun onComplete(refund: Refund) {
        refund.action(Refund.Action.Internal.VerificationComplete.INSTANCE)
        finish()
    }

    private fun onFailed(refund: Refund) {
        refund.action(Refund.Action.Internal.VerificationFailed.INSTANCE)
        finish()
    }

}
