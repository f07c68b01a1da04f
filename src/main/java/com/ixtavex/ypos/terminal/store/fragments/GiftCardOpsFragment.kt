/*
 * Runs one screen that switches among three gift-card operations (issue, refill, check balance),
 * all sharing one card-number field. onViewBind wires the field, builds one GiftCardOperation per
 * layout, and then adds either a right-hand button column on tablets or a single OK button on
 * phones. onViewCreated adds a toolbar on phones, selects ISSUE_CARD and subscribes to card-number
 * notifications. setMode fades the old operation out and the new one in, and updateActionState
 * then refreshes the activity totals on tablets or enables the OK button from the current
 * operation's validity. submit executes the current operation only when it reports itself valid.
 */
package com.ixtavex.ypos.terminal.store.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.misc.AfterTextWatcher
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.getTopMargin
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.setOnClick
import com.ixtavex.ypos.terminal.common.ui.setRightMargin
import com.ixtavex.ypos.terminal.common.ui.setTopMargin
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.common.views.LayoutParamsFactory
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.store.activities.OrderMakerActivity
import com.ixtavex.ypos.terminal.store.giftcard.CheckBalanceOperation
import com.ixtavex.ypos.terminal.store.giftcard.GiftCardOperation
import com.ixtavex.ypos.terminal.store.giftcard.IssueCardOperation
import com.ixtavex.ypos.terminal.store.giftcard.RefillCardOperation

import rx.functions.Action1

class GiftCardOpsFragment : BaseFragment(), NotificationCenter.NotificationObserver {

    /**
     * Each constant pairs an icon and a label, which are used by ModeItemViewHolder.bind, the
     * phone popup menu and the toolbar title; the order of values() sets the order of the popup
     * entries.
     */
    enum class Mode(@DrawableRes val iconResId: Int, @StringRes val labelResId: Int) {
        ISSUE_CARD(R.drawable.ic_gift_card_bp, R.string.issue_card),
        REFILL_CARD(R.drawable.ic_plus_24, R.string.refill_card),
        CHECK_BALANCE(R.drawable.ic_percent_24, R.string.check_balance)
    }

    companion object {
        /**
         * A mutable companion value; the instance logTag property below reads it on every access.
         */
        @JvmField var logTag: String = "GiftCardOpsFragment"

        @JvmStatic
        fun createFragment(): BaseFragment {
            val login = GiftCardOpsFragment()
            val args = Bundle()
            // The layout id travels in the arguments under the "layoutIdArg" key instead of being
            // inflated here, so this key must match whatever reads it.
            args.putInt("layoutIdArg", R.layout.giftcardsops_f)
            login.arguments = args
            return login
        }
    }

    override val logTag: String
        get() = Companion.logTag

    lateinit var mainUiStateController: UiStateController
    private var toolbar: Toolbar? = null
    lateinit var cardNumberEdit: EditText
    private lateinit var clear: ImageView

    private lateinit var issueCardScreenVh: IssueCardOperation
    private lateinit var refillCardScreenVh: RefillCardOperation
    private lateinit var checkBalanceScreenVh: CheckBalanceOperation
    /**
     * This is null until the first setMode, and while it is null isScreenValid returns false and
     * submit refuses to run.
     */
    private var currentScreenVh: GiftCardOperation? = null
    private lateinit var allScreensVh: List<GiftCardOperation>
    /**
     * Only assigned on phones; on tablets it stays null.
     */
    private var okButton: View? = null
    /**
     * Passed as the token to ThreadUtils.runDelayed for the delayed card-number checks.
     */
    private val lock = Any()

    /**
     * Wraps one right-panel row on tablets; the selection decorator is inflated from its stub the
     * first time the row is selected and after that is only shown or hidden.
     */
    inner class ModeItemViewHolder(private val view_: View) {
        private val iconView: ImageView = view_.findViewById(R.id.icon)
        private val detailsView: TextView = view_.findViewById(R.id.details)
        private val selectionStub: ViewStub = view_.findViewById(R.id.selection_decorator_stub)
        private var selectionDecorator: View? = null

        val view: View
            get() = view_

        fun setSelected(selected: Boolean) {
            if (selected) {
                // A ViewStub can be inflated only once, so the inflated view is cached and reused.
                if (selectionDecorator == null) {
                    selectionDecorator = selectionStub.inflate()
                }
                selectionDecorator?.show()
            } else {
                selectionDecorator?.hide()
            }
        }

        fun bind(mode: Mode) {
            iconView.setImageResource(mode.iconResId)
            detailsView.setText(mode.labelResId)
        }
    }

    override fun onViewBind(view: View) {
        val rootView = view as? ViewGroup
            ?: throw PosFailThrowable("Invalid view inflated")
        cardNumberEdit = view.findViewById(R.id.gift_card_number)
        // Empty text updates state at once and hides the clear icon. Non-empty text waits 300 ms
        // and then rechecks that the view still exists and the text is still non-empty. For
        // example, typing "1" and erasing it within 300 ms hides the icon immediately, and the
        // delayed runnable then sees empty text and does nothing.
        val onCardNumberChanged: (String) -> Unit = { text ->
            if (text.isEmpty()) {
                updateActionState()
                clear.hide()
            } else {
                ThreadUtils.runDelayed(Runnable {
                    if (hasView() && cardNumberEdit.text.isNotEmpty()) {
                        updateActionState()
                        clear.show()
                    }
                }, 300, lock)
            }
        }
        cardNumberEdit.addTextChangedListener(AfterTextWatcher(onCardNumberChanged))
        clear = view.findViewById(R.id.clear)
        // Setting empty text fires the watcher above, so this goes through the empty-text branch.
        clear.setOnClickListener { cardNumberEdit.setText("") }
        val issueCardLayout: ViewGroup = view.findViewById(R.id.issue_card_layout)
        issueCardScreenVh = IssueCardOperation(issueCardLayout, this)
        val refillCardLayout: ViewGroup = view.findViewById(R.id.refill_layout)
        refillCardScreenVh = RefillCardOperation(refillCardLayout, this)
        val checkBalanceLayout: ViewGroup = view.findViewById(R.id.check_balance_layout)
        checkBalanceScreenVh = CheckBalanceOperation(checkBalanceLayout, this)
        allScreensVh = listOf(issueCardScreenVh, refillCardScreenVh, checkBalanceScreenVh)
        // Each tablet button gets the next position, so the three buttons sit at top offsets 0, 72
        // and 144.
        var btnPos = 0
        if (DeviceUtils.isTablet()) {
            for (operation in allScreensVh) {
                val button = inflateRightPanel()
                operation.setButton(ModeItemViewHolder(button))
                addScreenView(rootView, button, btnPos++)
            }
            // A divider 1 wide, placed 300 from the right edge so it lines up with the 300-wide
            // button column.
            rootView.addView(View(context).apply { setBackgroundResource(R.color.bg_secondary) },
                    LayoutParamsFactory.create(1, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT,
                        0f, 0f, 300f, 0f))
        } else {
            val rightMargin = 16.dpToPx()
            clear.setRightMargin(rightMargin)
            view.findViewById<View>(R.id.gift_card_hint).setRightMargin(0)
            view.findViewById<View>(R.id.gift_card_number_text_input_layout).setRightMargin(rightMargin)
            var okbutton = LayoutInflater.from(context).inflate(
                    R.layout.action_button_accent, rootView, false) as Button
            okbutton.setText(R.string.ok_button_text)
            okbutton.setOnClick { submit() }
            rootView.addView(okbutton)
            okButton = okbutton
        }
        val progressView = view.findViewById<View>(R.id.loading_ui)
        // Removing and re-adding the loading view makes it the last child, so it draws above the
        // content and any buttons added earlier.
        rootView.removeView(progressView)
        rootView.addView(progressView)
        mainUiStateController = UiStateController.Builder()
                .contentView(view.findViewById(R.id.content_ui))
                .loadingView(progressView)
                .showAnimation(R.anim.fade_in).hideAnimation(R.anim.fade_out)
                .build()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val rootView = view as? ViewGroup
            ?: throw PosFailThrowable("Invalid view created")
        if (DeviceUtils.isTablet()) {
            // Tablets get no toolbar, so the root padding is cleared instead.
            rootView.setPadding(0, 0, 0, 0)
        } else {
            // shift the children down by the toolbar height
            for (i in 0 until rootView.childCount) {
                val childView = rootView.getChildAt(i)
                // The existing children are shifted first and the toolbar is inflated afterwards,
                // so the toolbar itself is not moved down by the 56 dp.
                childView.setTopMargin(childView.getTopMargin() + 56.dpToPx())
            }
            val inflater = LayoutInflater.from(context)
            inflater.inflate(R.layout.base_toolbar, rootView, true)
            toolbar = view.findViewById<View>(R.id.app_toolbar) as Toolbar
            val toolbar = toolbar!!

            val toolbarContents = toolbar.findViewById<LinearLayout>(R.id.toolbarArea)
            // The toolbar area keeps only one menu button, which opens the mode popup.
            toolbarContents.removeAllViews()
            toolbarContents.layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.RIGHT)
            val menuButton = inflater.inflate(R.layout.toolbar_button_modern, toolbarContents, false)
            toolbarContents.addView(menuButton)
            menuButton.setOnClickListener { showModeMenu(it) }

            getBaseNavActivity().setupToolbar(toolbar)
        }
        // Because currentScreenVh is still null here, this call only fades the issue screen in and
        // has nothing to fade out.
        setMode(Mode.ISSUE_CARD)
        // Registers for card numbers that arrive through NotificationCenter; they are handled in
        // didReceivedNotification.
        observe(this, NotificationCenter.giftCardNumberReceived)
    }

    private fun showModeMenu(view: View) {
        AlertDialogHelper.showPopupMenu(Mode.values().map { mode ->
            DialogOptions(getString(mode.labelResId), null, 0, Action1<DialogInterface> {
                setMode(mode)
            })
        }, view, context)
    }

    fun setMode(newMode: Mode) {
        // Re-selecting the active mode returns early, so the operation is not paused and resumed
        // again.
        if (currentScreenVh?.operationType == newMode)
            return
        currentScreenVh?.let {
            it.onPause()
            it.button?.setSelected(false)
            // The old view is hidden only when its fade ends, so both screens are visible while
            // they cross-fade.
            it.view.animate().alpha(0f).withEndAction {
                it.view.hide()
            }.start()
        }
        // The !! relies on allScreensVh holding an operation whose operationType matches every
        // Mode; a missing one throws here.
        val nextScreenVh = allScreensVh.find { it.operationType == newMode }!!
        nextScreenVh.onResume()
        nextScreenVh.button?.setSelected(true)
        nextScreenVh.view.also {
            it.show()
            // Alpha is reset to 0 before the fade-in so the screen always starts fully
            // transparent.
            it.alpha = 0f
            it.animate().alpha(1f).start()
        }
        currentScreenVh = nextScreenVh
        toolbar?.setTitle(newMode.labelResId)
        updateActionState()
    }

    fun updateActionState() {
        if (DeviceUtils.isTablet())
            // On tablets there is no OK button, so the activity's refreshTotals is called instead
            // of toggling a button.
            orderMakerActivity.refreshTotals()
        else
            okButton?.isEnabled = isScreenValid()
    }

    val orderMakerActivity: OrderMakerActivity
        get() = activity as OrderMakerActivity

    private fun addScreenView(rootView: ViewGroup, button: View, btnPos: Int) {
        // Each button is 300 by 72, aligned right, with a top margin of 72 times its position.
        rootView.addView(button, LayoutParamsFactory.create(300, 72, Gravity.RIGHT,
            0f, 72f * btnPos, 0f, 0f))
    }

    private fun inflateRightPanel() : View {
        // Inflated without a parent, so its layout params come only from addScreenView.
        return LayoutInflater.from(context).inflate(R.layout.giftcardsops_li_rightpanel, null, false)
    }

    fun submit() {
        // The OK button is enabled only when the screen is valid, so this branch logs an
        // INTERNAL_UNEXPECTED failure and shows it instead of executing.
        if (!isScreenValid()) {
            // shouldn't happen
            val error = PosFailThrowable(PosFailType.INTERNAL_UNEXPECTED)
            AppLogger.logException(error)
            ErrorHandler.showErrorMessage(error, false)
            return
        }
        currentScreenVh?.execute()
    }

    fun isScreenValid() : Boolean {
        return currentScreenVh?.isValid ?: false
    }

    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        if (id == NotificationCenter.giftCardNumberReceived) {
            // args[0] must be a String. Setting it fires the text watcher, so the usual 300 ms
            // delayed state update follows.
            cardNumberEdit.setText(args[0] as String)
        }
    }

    val cardNumber: String
        get() = cardNumberEdit.text.toString()

}
