/*
 * Runs the kiosk start screen, offering either a dine-in/take-out choice or a single new-order
 * button depending on which order types the settings allow. Every tap path ends in startOrder,
 * which opens the kiosk order maker with the chosen OrderType. Alongside this, a self-rescheduling
 * check runs every 300 ms on ThreadUtils' handler, watching two hidden corner views. Holding them
 * for more than 8 seconds sets a build flag and restarts the main activity. All pending checks
 * share callbackToken, and onDestroyView cancels them.
 */
package com.ixtavex.ypos.terminal.kiosk.fragments

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.IntentHelper
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.models.OrderType
import com.ixtavex.ypos.terminal.ui.base.BaseFragment

class KioskHomeFragment : BaseFragment() {

    private var newOrderButton: Button? = null
    private var whereEatingView: View? = null
    private var dineInView: View? = null
    private var takeOutView: View? = null
    private var hiddenRightTopView: View? = null
    private var hiddenRightBottomView: View? = null
    private var establishedTitleView: TextView? = null

    /**
     * Passed with every delayed check so that removeCallbacksAndMessages can drop all pending
     * checks for this fragment at once.
     */
    private val callbackToken = Any()
    /**
     * Elapsed-realtime milliseconds at which the current hold of the hidden corners was first
     * seen; -1 means no hold is in progress.
     */
    private var lastPressTime: Long = -1

    override val logTag = "KioskHomeFragment"

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        establishedTitleView = view.findViewById(R.id.title)

        newOrderButton = view.findViewById(R.id.kiosk_new_order)

        whereEatingView = view.findViewById(R.id.where_eating)
        dineInView = view.findViewById(R.id.kiosk_dine_in)
        takeOutView = view.findViewById(R.id.kiosk_take_out)

        // The choice panel needs both types allowed. If only one is allowed, or neither, the
        // single button is shown instead.
        val allowDineInAndTakeOut = AppSettings.isDineInAllowed() && AppSettings.isTakeOutAllowed()

        establishedTitleView?.setText(when (allowDineInAndTakeOut) {
            true -> R.string.where_will_you_be_eating
            false -> R.string.welcome_please_tap_order
        })

        // The button and the where-eating panel are always toggled oppositely, so exactly one of
        // them is visible.
        newOrderButton?.visibility = if (allowDineInAndTakeOut) View.GONE else View.VISIBLE

        // Only matters when the button is visible. If neither type is allowed, this falls through
        // to the take-out icon, matching the TAKE_OUT type the button then starts.
        val iconResId = if (AppSettings.isDineInAllowed())
            R.drawable.ic_dine_in_120
        else
            R.drawable.ic_take_out_120
        newOrderButton?.setCompoundDrawablesWithIntrinsicBounds(
            null, ResourcesCompat.getDrawable(resources, iconResId, null), null, null
        )

        whereEatingView?.visibility = if (allowDineInAndTakeOut) View.VISIBLE else View.GONE

        dineInView?.setOnClickListener {
            startOrder(OrderType.DINE_IN)
        }

        takeOutView?.setOnClickListener {
            startOrder(OrderType.TAKE_OUT)
        }

        newOrderButton?.setOnClickListener {
            //if new order button is visible, a) only Dine In or b) only Take Out is allowed
            val orderType = when (AppSettings.isDineInAllowed()) {
                true -> OrderType.DINE_IN
                false -> OrderType.TAKE_OUT
            }
            startOrder(orderType)
        }

        // special secret reset area
        hiddenRightTopView = view.findViewById(R.id.hidden_right_top)
        hiddenRightBottomView = view.findViewById(R.id.hidden_right_bottom)
        // Empty listeners make the views clickable, which lets touches set their pressed state;
        // the polling check reads that state.
        hiddenRightTopView?.setOnClickListener {}
        hiddenRightBottomView?.setOnClickListener {}
        // Starts the polling loop once per created view; each tick schedules the next until a
        // reset fires or the callbacks are removed.
        scheduleLongPressCheck()
    }

    private fun scheduleLongPressCheck() {
        // Example: both corners are first seen pressed at uptime 10000, so lastPressTime becomes
        // 10000. Ticks continue every 300 ms, and the first tick with a delta above 8000 (uptime
        // past 18000) resets. Releasing either corner before then sets lastPressTime back to -1,
        // and the count restarts.
        ThreadUtils.runDelayed(Runnable {
            val isPressed = (hiddenRightBottomView?.isPressed == true) && (hiddenRightTopView?.isPressed == true)
            // In beta builds, the top corner alone counts as a hold.
            val isPressedBeta = BuildFlags.isBeta() && (hiddenRightTopView?.isPressed == true)

            val uptime = SystemClock.elapsedRealtime()
            val delta = uptime - lastPressTime

            if (!isPressed && !isPressedBeta) {
                lastPressTime = -1
            } else if (lastPressTime == -1L) {
                lastPressTime = uptime
            } else if (delta > 8000) {
                resetToHome()
                // Returns without rescheduling, so the loop ends once the reset has been
                // triggered.
                return@Runnable
            }

            scheduleLongPressCheck()
        }, 300, callbackToken)
    }

    private fun resetToHome() {
        // The flag is set before the restart.
        BuildFlags.setFlagValue(true)
        getMainActivity().restart()
    }

    private fun startOrder(type: OrderType) {
        IntentHelper.startKioskOrderMaker(activity, type)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears every queued check tied to callbackToken, so no tick runs against this fragment's
        // views after they are destroyed.
        ThreadUtils.getHandler().removeCallbacksAndMessages(callbackToken)
    }

    companion object {
        @JvmStatic
        fun createInstance(): BaseFragment {
            val fragment = KioskHomeFragment()
            val args = Bundle()
            // The layout resource id travels in the arguments under the key layoutIdArg rather
            // than being inflated in this class.
            args.putInt("layoutIdArg", R.layout.kioskhome_f)
            fragment.arguments = args
            return fragment
        }
    }
}
