/*
 * Keeps one shared list of phone calls, keyed by caller number, in step with telecom and
 * incoming-call notifications. It starts a customer lookup for each number and lets the UI answer,
 * hold, resume and end calls. `state` holds a FloatCallerState whose ManagedCall objects are
 * changed in place. After each change the manager reassigns `state` to the same value, which posts
 * FLOAT_STATE_CHANGED after 48 ms. Customer searches are kept in `subscriptions` keyed by phone,
 * and starting a search first cancels any earlier one for that number.
 */
package com.ixtavex.ypos.terminal.floatcaller

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.TelecomManager
import android.telecom.VideoProfile
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.doOnEndOnce
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.Notifications.postNotification
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.Customer
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Subscription

class FloatCallerManager : NotificationCenter.NotificationObserver {

    private val observers = ObserversManager()
    private val lock = Object()

    /**
     * Cleared when an incomingCallFinished arrives for the number of this call.
     */
    var selectedCall : ManagedCall? = null
    /**
     * Every assignment posts FLOAT_STATE_CHANGED with the new value, even when the value is
     * unchanged. Calls are mutated in place, so reassigning `state` is how those changes reach
     * observers.
     */
    var state : FloatCallerState = FloatCallerState.IdleState
        set(value) {
            field = value
            // The notification carries the value captured at assignment, not whatever `state`
            // holds when the delayed post runs.
            ThreadUtils.postDelayed({postNotification(NotificationCenter.FLOAT_STATE_CHANGED, value)}, 48, lock)
        }

    /**
     * Allows at most one tracked search per number, keyed by initialPhone. An entry is removed by
     * cancelCustomerSearch or by the onEnd callback posted when the search stream ends.
     */
    private val subscriptions: MutableMap<String, Subscription> = hashMapOf()

    init {
        // Registration happens once, when the singleton is built, and only the ids listed here
        // reach didReceivedNotification.
        observers.register(this,
            NotificationCenter.incomingCallReceived,
            NotificationCenter.incomingCallFinished,
            NotificationCenter.floatCallerUpdated,
            NotificationCenter.telecomCallAdded,
            NotificationCenter.telecomCallRemoved,
            NotificationCenter.customerFetched
            )
    }

    companion object {
        private var TAG = "FloatCallerManager"
        /**
         * Created together with the companion, so the notification registration in init runs on
         * first access to `instance`.
         */
        val instance = FloatCallerManager()
    }

    /**
     * The args are positional. Telecom events pass an android.telecom.Call, incoming-call events
     * pass the phone String, and customerFetched passes the phone followed by a Customer.
     */
    @SuppressLint("NewApi")
    override fun didReceivedNotification(id: Int, vararg args: Any) {

        if (id == NotificationCenter.telecomCallAdded) {
            val call = (args[0] as Call)
            // A call with no handle gets "" as its key, so all such calls share one ManagedCall.
            val initialPhone = call.details.handle?.schemeSpecificPart ?: ""
            // If incomingCallReceived already tracked this number, that entry is reused. It then
            // gets the telecom Call attached and its search restarted.
            val mc = findOrCreateCall(initialPhone)
            mc.callState = CallStatusIcon.NewInbound()
            mc.telecomCall = call                       // native Android framework call object
            // The publish inside beginCustomerSearch also carries the NewInbound status set above.
            beginCustomerSearch(mc)                    // start query of customer

        } else if (id == NotificationCenter.telecomCallRemoved) {

            val call = (args[0] as Call)
            val initialPhone = call.details.handle?.schemeSpecificPart ?: ""
            // The call is only marked Finished and stays in the list; dropping it is left to
            // removeCall. An untracked number is added first and then marked.
            val mc = findOrCreateCall(initialPhone)
            mc.callState = CallStatusIcon.Finished()

            publishState()

        } else if (id == NotificationCenter.incomingCallReceived) {
            // `as?` yields null for a missing-type argument, which falls into the hidden-number
            // branch.
            val initialPhone = args[0] as? String
            // missing or too short numbers are treated as hidden
            if (initialPhone == null || initialPhone.length < 4) {
                AppLogger.logDebug(TAG, "ignoring incoming call " + initialPhone + " probably hidden")
                Toaster.showMessage(null, R.string.ignored_incomming_call_with_short_phone_number, initialPhone)
                return
            }

            val mc = findOrCreateCall(initialPhone)
            beginCustomerSearch(mc)

        } else if (id == NotificationCenter.incomingCallFinished) {

            // As in incomingCallReceived, missing or too short numbers are treated as hidden.
            val initialPhone = args[0] as? String
            if (initialPhone == null || initialPhone.length < 4) {
                return
            }
            // For a number not yet tracked, this adds a new entry in the Loading state before
            // cancelling, and there is no search to cancel.
            val mc = findOrCreateCall(initialPhone)
            cancelCustomerSearch(mc)
            // ManagedCall is a data class, so == compares search state, status, phone and start
            // time, but not telecomCall.
            if (mc == selectedCall) {
                selectedCall = null
            }

        } else if (id == NotificationCenter.customerFetched) {

            try {
                // The local copy lets the smart cast to HaveCalls work on the mutable property.
                val state = state
                if (state is FloatCallerState.HaveCalls) { // yes we do have calls to manipulate
                    // Every tracked call with that phone matches, and each one is published
                    // separately.
                    val filteredCalls = state.calls.filter { call -> call.initialPhone == args[0] }

                    for (mc in filteredCalls) {
                        // A wrong argument type throws ClassCastException here, and the catch
                        // below only logs it.
                        val customer = args[1] as Customer
                        mc.customerSearchState = LoadResult.Success(customer)
                        publishState()
                    }
                }
            } catch (e: Throwable) {
                AppLogger.logException(e)
            }
        }
    }

    // returns the call tracked for this number, or adds a new one to the state
    private fun findOrCreateCall(initialPhone: String): ManagedCall {
        // A new call starts with a Loading search and NonManaged status. Its Clock timestamp lets
        // isSameCallAs tell apart two calls from the same number.
        val newCall = { phone: String -> ManagedCall(LoadResult.Loading(), CallStatusIcon.NonManaged, phone, Clock.nowMillis()) }
        val currentstate = state
        if (currentstate is FloatCallerState.HaveCalls) {
            // reuse a call already tracked for this number
            val existing = currentstate.calls.find {it.initialPhone == initialPhone}
            if (existing != null) {
                return existing
            }
        }

        val mc = newCall(initialPhone)
        // The when is exhaustive over the sealed class, so a new call either starts the list or is
        // appended to it.
        val goingToBe: FloatCallerState = when (currentstate) {
            FloatCallerState.IdleState -> FloatCallerState.HaveCalls(listOf(mc))
            is FloatCallerState.HaveCalls -> FloatCallerState.HaveCalls(currentstate.calls.plus(mc))
        }

        // The setter publishes the grown list, so no separate publishState is needed.
        state = goingToBe

        return mc
    }

    // start doing customer search
    fun beginCustomerSearch(mc: ManagedCall) {
        // Cancelling first keeps a restarted search from leaving the earlier subscription for this
        // number running.
        cancelCustomerSearch(mc)

        val session = PosAccount.getSession()
        // Without a session, the call gets a Failure and no request is made.
        if (session == null) {
            mc.customerSearchState = LoadResult.Failure(PosFailThrowable("No active session"))
            publishState()
            return
        }

        mc.customerSearchState = LoadResult.Loading()
        publishState()

        // Removal of the map entry is handed to ThreadUtils.post rather than done inline.
        val onEnd = { ThreadUtils.post({subscriptions.remove(mc.initialPhone)}) }
        val subscription = session.requestScope.add(
            session.taxModule.searchCustomers(mc.initialPhone, true).doOnEndOnce(onEnd).subscribe(
            { response  ->
                val customer: Customer? = response.value?.results?.firstOrNull()
                // Only the first result is used, so if two customers match, the first one wins.
                if (customer!=null) {
                    mc.customerSearchState = LoadResult.Success(customer)
                    publishState()
                } else {
                    mc.customerSearchState = LoadResult.Empty()
                    publishState()
                }
            },
            {throwable ->
                mc.customerSearchState = LoadResult.Failure(throwable)
                publishState()
            })
        )

        // The subscription is stored after subscribe returns, so cancelCustomerSearch can
        // unsubscribe it later.
        subscriptions[mc.initialPhone] = subscription
    }

    // cancel searching customer
    private fun cancelCustomerSearch(mc: ManagedCall)
    {
        // Nothing happens when no search is recorded for this number.
        val subscription = subscriptions[mc.initialPhone]
        if (subscription != null) {
            subscriptions.remove(mc.initialPhone)
            if (!subscription.isUnsubscribed) {
                subscription.unsubscribe()
            }
        }
    }

    fun removeCall(mc: ManagedCall) {
        val currentState = state
        // In IdleState there is nothing to remove, and no notification is posted.
        if (currentState is FloatCallerState.HaveCalls) {
            // Matching uses phone plus start time, so in-place changes to status or search state
            // do not stop removal. The customer search is not cancelled here.
            val remainingCalls = currentState.calls.filter{ call -> !call.isSameCallAs(mc)}

            // Dropping back to IdleState keeps HaveCalls from ever holding an empty list.
            if (remainingCalls.isEmpty()) {
                state = FloatCallerState.IdleState
            } else {
                state = FloatCallerState.HaveCalls(remainingCalls)
            }
        }
    }

    /**
     * Reassigning the unchanged value runs the setter. That is how in-place ManagedCall changes
     * reach observers.
     */
    private fun publishState() {
        val state = state
        this.state = state
    }

    //==============================================================================================
    /**
     * Make this app the telecom dialer manager
     * @param   baseActivity    activity used to request the change
     */
    @SuppressLint("NewApi")
    fun requestDefaultDialer(baseActivity:BaseActivity) {
        // Below API 23 this does nothing, since the default-dialer TelecomManager APIs require M.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return
        }
        val tm = baseActivity.getSystemService(TelecomManager::class.java)
        // The system prompt opens only when another package is the default dialer.
        if (tm.getDefaultDialerPackage() != baseActivity.getPackageName()) {
            val intent = Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER)
                .putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME,
                        baseActivity.getPackageName());
            baseActivity.startActivity(intent);
        }
    }

    //==============================================================================================
    /**
     * Show call management screen
     */
    fun showCallScreen(mc: ManagedCall) {
        Toaster.showCallScreen()
    }

    //==============================================================================================
    /**
     * Answer an inbound call
     * @param mc ManagedCall
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun answerCall(mc: ManagedCall) {
        // only a new inbound call can be answered
        if (mc.callState is CallStatusIcon.NewInbound) {
            try {
                val call = mc.telecomCall ?: throw PosFailThrowable("No managed call")
                // The call is answered with an audio-only video profile.
                call.answer(VideoProfile.STATE_AUDIO_ONLY)
                // The status becomes Active only if answer() did not throw.
                mc.callState = CallStatusIcon.Active()
                // Other Active calls are switched to OnHold only in this model; telecom hold is
                // not called for them.
                holdOtherCalls(mc)
            } catch (e: Throwable) {
                AppLogger.logException(e)
                ErrorHandler.createErrorDialog(e)
            }
        }
        // The state is published even when mc was not NewInbound, and in that case no error is
        // shown.
        publishState()
    }

    //------------------------------------------------------------------------------------------------
    /**
     * Force all active calls (other than the supplied call) to be on hold
     * @param   mc  ManagedCall object whose active state will determine all others to be on hold
     */
    private fun holdOtherCalls(mc: ManagedCall) {
        // In IdleState this cast throws. Both callers run it inside try, so the failure is logged
        // and shown as a dialog.
        val state = state as FloatCallerState.HaveCalls
        state.calls.forEach { call ->
            if (call != mc && call.callState is CallStatusIcon.Active) {
                call.callState = CallStatusIcon.OnHold()
            }
        }
    }

    //==============================================================================================
    /**
     * Disconnect an active call
     * @param mc ManagedCall
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun endCall(mc: ManagedCall) {
        // NonManaged calls were created from incomingCallReceived without a telecom Call, so
        // ending one only shows an error dialog.
        if (mc.callState is CallStatusIcon.NonManaged || mc.callState is CallStatusIcon.Finished) {
            val e = PosFailThrowable("Invalid call state " + mc.callState)
            ErrorHandler.createErrorDialog(e)
        } else {
            try {
                val call = mc.telecomCall ?: throw PosFailThrowable("No managed call")
                call.disconnect()
            } catch (e: Throwable) {
                AppLogger.logException(e)
                ErrorHandler.createErrorDialog(e)
            }

            // The call is marked Finished even when there was no telecom Call or disconnect()
            // threw.
            mc.callState = CallStatusIcon.Finished()
        }
        publishState()
    }

    //==============================================================================================
    /**
     * Put active call on hold
     * @param mc ManagedCall
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun holdCall(mc: ManagedCall) {
        if (mc.callState is CallStatusIcon.Active) {
            try {
                val call = mc.telecomCall ?: throw PosFailThrowable("No managed call")
                call.hold()
                // OnHold is set only after hold() returns without throwing; any other starting
                // status raises an error dialog.
                mc.callState = CallStatusIcon.OnHold()
            } catch (e: Throwable) {
                AppLogger.logException(e)
                ErrorHandler.createErrorDialog(e)
            }
        } else {
            val e = PosFailThrowable("Invalid call state " + mc.callState)
            ErrorHandler.createErrorDialog(e)
        }
        publishState()
    }

    //==============================================================================================
    /**
     * Resume call that is currently on hold
     * @param mc ManagedCall
     */
    @TargetApi(Build.VERSION_CODES.M)
    fun resumeCall(mc: ManagedCall) {
        if (mc.callState is CallStatusIcon.OnHold) {
            try {
                val call = mc.telecomCall ?: throw PosFailThrowable("No managed call")
                call.unhold()
                // After unhold succeeds, this call becomes Active and any other Active call is
                // moved to OnHold locally.
                mc.callState = CallStatusIcon.Active()
                holdOtherCalls(mc)
            } catch (e: Throwable) {
                AppLogger.logException(e)
                ErrorHandler.createErrorDialog(e)
            }
        } else {
            val e = PosFailThrowable("Invalid call state " + mc.callState)
            ErrorHandler.createErrorDialog(e)
        }
        publishState()
    }
}
