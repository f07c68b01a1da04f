/*
 * Runs a floating call overlay on top of a BaseActivity. It listens for float-state notifications,
 * adds the overlay view to the activity's content root the first time it is needed, and then shows
 * and binds it or hides it for each new state. Notifications are ignored until activate() sets the
 * active flag, and deactivate() clears it again. Taps on the overlay come back through the click
 * methods, which either forward to the session's float module or open option dialogs. A call
 * picked for a new order is parked in the float module's selectedCall before the order maker
 * opens, and activate() on that screen takes it and attaches it to the order.
 */
package com.ixtavex.ypos.terminal.floatcaller

import android.content.DialogInterface
import android.view.Gravity
import android.view.ViewGroup
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.AuthState
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.isVisible
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.IntentHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.OrderType
import com.ixtavex.ypos.terminal.floatcaller.view.FloatCallerView
import com.ixtavex.ypos.terminal.order.activities.OrderCheckoutActivity
import com.ixtavex.ypos.terminal.order.fragments.OrderCheckoutFragment
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.functions.Action1

class FloatCallerController constructor(val activity: BaseActivity) :
    NotificationCenter.NotificationObserver {
    /**
     * Gates didReceivedNotification. Only activate() and deactivate() change it.
     */
    private var isActive = false
    /**
     * Assigned at the top of updateState, which is the only place it is read, so it is never read
     * before it is set.
     */
    private lateinit var state: FloatCallerState
    /**
     * Stays null until the first state that is not idle arrives, and is reused after that.
     */
    private var floatView: FloatCallerView? = null

    init {
        // Registers as soon as the controller is built, so events can arrive before activate().
        // The isActive check drops those events.
        activity.observe(this, NotificationCenter.FLOAT_STATE_CHANGED)
    }

    override fun didReceivedNotification(id: Int, vararg args: Any) {
        if (!isActive) return

        when (id) {
            // The first argument must be a FloatCallerState. Any other payload type throws
            // ClassCastException here.
            NotificationCenter.FLOAT_STATE_CHANGED -> updateState(args[0] as FloatCallerState)
        }
    }

    private fun updateState(newState: FloatCallerState) {
        this.state = newState
        // When the account is not logged in, the incoming state is replaced with idle, so the
        // overlay hides whatever state was sent.
        if (PosAccount.getState() !== AuthState.LOGGED) state = FloatCallerState.IdleState

        // An idle state with no view yet has nothing to hide, so no view is created.
        if (state is FloatCallerState.IdleState && floatView == null) return

        val view = floatView ?: FloatCallerView(activity, this).also {
            floatView = it
            // The new view is hidden before it is added at the top-left with wrap-content size, so
            // it first appears through show() below.
            it.hide()
            activity.findViewById<ViewGroup>(android.R.id.content).addView(it,
                LayoutParamsFactory.create(/* W */ViewGroup.LayoutParams.WRAP_CONTENT,
                    /* H */ViewGroup.LayoutParams.WRAP_CONTENT,
                    /* G */Gravity.TOP or Gravity.LEFT))
        }

        if (state is FloatCallerState.IdleState) {
            view.hide()
        } else {
            // show() runs only when the view is hidden or partly faded (alpha below 1). A view
            // that is already fully shown is just rebound.
            if (!view.isVisible || view.alpha < 1) view.show()
            view.bindState(state)
        }
    }

    fun activate() {
        isActive = true

        // With no session, the flag stays true, but no state is applied and no pending call is
        // handled.
        val session = PosAccount.getSession() ?: return

        updateState(session.floatModule.state)

        val pendingCall = session.floatModule.selectedCall
        if (pendingCall != null) {
            // Only the order maker takes the pending call. Other screens leave it in place. The
            // call is cleared before attaching, so a second activate() will not attach it twice.
            if (activity is OrderMakerActivity) {
                session.floatModule.selectedCall = null
                attachToCurrentOrder(pendingCall)
            }
        }
    }

    fun deactivate() {
        isActive = false
    }

    fun destroy() {
    }

    /**
     * The order maker can always attach a call. The checkout screen can attach only when its
     * current fragment's presenter reports an address. Any other screen cannot.
     */
    private val canAttachToOrder
        get() = if (activity is OrderMakerActivity) {
            true
        } else if (activity is OrderCheckoutActivity) {
            (activity.currentFragment as? OrderCheckoutFragment)?.presenter?.hasAddress() == true
        } else false


    /**
     * The list always starts with New order and ends with Cancel. Attach is added only when the
     * screen allows it, and Retry and Error info only after a failed customer search.
     */
    fun showOptionsDialog(mc: ManagedCall) {
        val list = mutableListOf(DialogOptions(
            DeviceUtils.getString(R.string.new_order), R.drawable.ic_new_order_24,
            Action1 { showOrderTypeMenu(mc) }))

        if (canAttachToOrder) {
            list += DialogOptions(
                DeviceUtils.getString(R.string.attach_to_current_order),
                R.drawable.ic_assign_to_order_24, Action1 {
                    try {
                        attachToCurrentOrder(mc)
                    } catch (e: Throwable) {
                        AppLogger.logException(e)
                        ErrorHandler.createErrorDialog(e)
                    }
                })
        }

        val searchState = mc.customerSearchState
        // The search state is held in a local, so the error-info action shows the failure as it
        // was when the dialog opened.
        if (searchState is LoadResult.Failure) {
            list += DialogOptions(
                DeviceUtils.getString(R.string.retry_customer_search), R.drawable.ic_repeat_18,
                Action1 {
                    try {
                        // The !! throws when there is no session. That is caught here, logged and
                        // shown as an error dialog.
                        PosAccount.getSession()!!.floatModule.beginCustomerSearch(mc)
                    } catch (e: Throwable) {
                        AppLogger.logException(e)
                        ErrorHandler.createErrorDialog(e)
                    }
                })
            list += DialogOptions(
                DeviceUtils.getString(R.string.error_info), 0,
                Action1 { ErrorHandler.createErrorDialog(searchState.throwable) })
        }

        list += DialogOptions(
            DeviceUtils.getString(R.string.cancel_button_text), 0, Action1<DialogInterface> { })

        AlertDialogHelper.showListDialogFull(list, activity, null,
            true, null, false,
            true, true, true)
    }

    /**
     * Chooses what to do from the call's customer search state. Loading or Failure pass the
     * initial phone along as text. Success selects the found customer through a subscription the
     * activity keeps. Empty passes the phone on as a message or a note.
     */
    private fun attachToCurrentOrder(mc: ManagedCall) {
        if (activity is OrderMakerActivity) {
            val presenter = activity.presenter
            val query = mc.initialPhone
            when (val searchState = mc.customerSearchState) {
                is LoadResult.Loading -> presenter.showToast(query)
                is LoadResult.Failure -> presenter.showToast(query)
                is LoadResult.Success -> activity.addSubscription(
                    presenter.selectCustomer(searchState.customer)
                        .subscribe({ }, { e: Throwable ->
                            AppLogger.logException(e)
                            ErrorHandler.createErrorDialog(e)
                        }))
                is LoadResult.Empty -> presenter.showMessage(query)
            }
        } else if (activity is OrderCheckoutActivity) {
            val delegate =
                (activity.currentFragment as? OrderCheckoutFragment)?.presenter
            // A checkout screen whose current fragment is not an OrderCheckoutFragment does
            // nothing here, with no error shown.
            if (delegate != null) {

                val query = mc.initialPhone
                when (val searchState = mc.customerSearchState) {
                    is LoadResult.Loading -> delegate.setReference(query)
                    is LoadResult.Failure -> delegate.setReference(query)
                    is LoadResult.Success -> activity.addSubscription(
                        delegate.selectCustomer(searchState.customer)
                            .subscribe({ }, { e: Throwable ->
                                AppLogger.logException(e)
                                ErrorHandler.createErrorDialog(e)
                            }))
                    is LoadResult.Empty -> delegate.setNote(query)
                }
            }
        } else {
            // Reached only from activate() or the dialog on a screen that is neither order maker
            // nor checkout. It is reported as a logged error dialog.
            val error = PosFailThrowable("Unsupported screen")
            AppLogger.logException(error)
            ErrorHandler.createErrorDialog(error)
        }
    }

    private fun showOrderTypeMenu(mc: ManagedCall) {
        val options = mutableListOf<DialogOptions>()

        if (AppSettings.isDineInAllowed()) options += DialogOptions(
            activity.getString(R.string.dine_in), R.drawable.ic_order_dine_in_18,
            Action1 { startOrder(mc, OrderType.DINE_IN) })

        if (AppSettings.isDeliveryAllowed()) options += DialogOptions(
            activity.getString(R.string.delivery), R.drawable.ic_delivery_18,
            Action1 { startOrder(mc, OrderType.DELIVERY) })

        if (AppSettings.isTakeOutAllowed()) options += DialogOptions(
            activity.getString(R.string.take_out), R.drawable.ic_take_out_18,
            Action1 { startOrder(mc, OrderType.TAKE_OUT) })

        // Retail starts a TAKE_OUT order with the retail-mode flag set.
        if (AppSettings.isAllowRetail()) options += DialogOptions(
            activity.getString(R.string.retail), R.drawable.ic_cart_18,
            Action1 { startOrder(mc, OrderType.TAKE_OUT, true) })

        // When every order type is turned off in settings, an error dialog is shown instead of an
        // empty menu.
        if (options.isEmpty()) {
            ErrorHandler.createErrorDialog(PosFailThrowable(PosFailType.NO_ALLOWED_ORDER_SERVICES))
            return
        }

        // With one allowed type, its action runs at once with a null dialog, skipping the menu.
        // For example, when only delivery is allowed, the delivery order starts directly.
        if (options.size == 1) {
            options[0].onClick.call(null)
        } else {
            AlertDialogHelper.showListDialogFull(options, activity, null,
                true, null, false,
                false, true, true)
        }
    }

    private fun startOrder(mc: ManagedCall, type: OrderType, isRetailOrderMode: Boolean = false) {
        // Parked before the launch, so the new order maker's activate() picks up this call.
        PosAccount.getSession()!!.floatModule.selectedCall = mc
        IntentHelper.startOrderMaker(activity, null, type, null, false,
            isRetailOrderMode, false)
    }

    fun onCallClicked(mc: ManagedCall) = showOptionsDialog(mc)

    fun onVoidClicked(mc: ManagedCall) = dropMc(mc)

    /**
     * These handlers forward to the float module. Each throws if there is no session.
     */
    fun onAnswerClicked(mc: ManagedCall) = PosAccount.getSession()!!.floatModule.answerCall(mc)

    fun onHangClicked(mc: ManagedCall) = PosAccount.getSession()!!.floatModule.endCall(mc)

    fun onHoldClicked(mc: ManagedCall) = PosAccount.getSession()!!.floatModule.holdCall(mc)

    fun onResumeClicked(mc: ManagedCall) = PosAccount.getSession()!!.floatModule.resumeCall(mc)

    fun dropMc(mc: ManagedCall) {
        PosAccount.getSession()!!.floatModule.removeCall(mc)
    }

    companion object {
        private var sessionTag = ""
    }
}
