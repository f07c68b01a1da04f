/*
 * Issues a gift card of a type chosen from a list loaded from the terminal service. onResume loads
 * the types into a RecyclerView, and stateController switches between the loading, content and
 * error views. Picking a type sets selectedType, which refreshes the adapter and the fragment's
 * action state. execute sends the typed card number and the chosen type to the order presenter's
 * redeemGiftCard while the fragment's main loading view is shown.
 */
package com.ixtavex.ypos.terminal.store.giftcard

import android.os.SystemClock
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.isNullOrEmpty
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.GiftCardType
import com.ixtavex.ypos.terminal.store.adapters.GiftCardTypeAdapter
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment.Mode

class IssueCardOperation(viewGroup: ViewGroup, giftCardOpsFragment: GiftCardOpsFragment) :
        GiftCardOperation(viewGroup, giftCardOpsFragment) {
    override val operationType: Mode
        get() = Mode.ISSUE_CARD

    private val adapter: GiftCardTypeAdapter
    private val recyclerView: RecyclerView = view.findViewById(R.id.recycler_view)
    private val errorLabel: TextView = view.findViewById(R.id.error_label)

    private val stateController: UiStateController = UiStateController.Builder()
            .contentView(recyclerView)
            .loadingView(view.findViewById(R.id.loading_ui))
            .errorView(view.findViewById(R.id.error_ui))
            .fadeInAnim(R.anim.fade_in)
            .fadeOutAnim(R.anim.fade_out)
            .build()

    /**
     * Only a successful load clears this, so a failed first load keeps it set and a retry still
     * waits out the minimum delay.
     */
    private var firstLoad: Boolean = false
    /**
     * Set only once the list is actually shown, which stops onResume and retry from reloading. If
     * the view was gone when the result arrived, it stays false and the next resume loads again.
     */
    private var loaded: Boolean = false

    /**
     * The null initializer writes the field directly, so the adapter is not touched before init
     * creates it. Later assignments, including the reset in loadCardTypes, refresh the selection
     * highlight and the action state.
     */
    var selectedType: GiftCardType? = null
        set(type) {
            field = type
            adapter.updateSelection()
            fragment.updateActionState()
        }

    override val isValid: Boolean
        get() = !fragment.cardNumberEdit.text.isNullOrEmpty() && selectedType != null

    override fun onResume() {
        loadCardTypes()
    }

    override fun execute() {
        if (fragment.mainUiStateController.isLoading) {
            Toaster.show(fragment.context, R.string.operation_in_progress)
            return
        }

        fragment.cardNumberEdit.isEnabled = false
        fragment.mainUiStateController.showLoading()
        val orderMaker = fragment.orderMakerActivity.presenter
        val card = fragment.cardNumberEdit.text.toString()
        // The non-null assertion relies on a type being chosen, which isValid requires.
        val selectedType = selectedType!!

        // The success callback is empty, so only the error callback re-enables the card field and
        // restores the content view.
        fragment.addSub(orderMaker.redeemGiftCard(card, selectedType)
                .subscribe({}, { throwable ->
                    fragment.cardNumberEdit.isEnabled = true
                    fragment.mainUiStateController.showContent()
                    AppLogger.logException(throwable)
                    ErrorHandler.createErrorDialog(throwable)
                }))
    }

    private fun loadCardTypes() {
        // This skips the call when a request is already in flight or the list has already been
        // shown.
        if (stateController.isLoading || loaded)
            return

        stateController.showLoading()
        selectedType = null

        val startTime = SystemClock.elapsedRealtime()
        fragment.addSub(ApiCallback.observeForTerminal { session -> session.coreModule.service.allGiftCardTypes }
                .doOnSuccess {
                    // An absent or empty list is turned into a NO_RESULTS failure, so it reaches
                    // the error callback and shows the error view instead of an empty list.
                    if (it.value.isNullOrEmpty()) {
                        throw PosFailThrowable(PosFailType.NO_RESULTS)
                    }
                }
                .subscribe({
                    val types = it.value
                    val setList = {
                        if (fragment.hasView()) {
                            adapter.giftCardTypes = types
                            stateController.showContent()
                            loaded = true
                        }
                    }

                    val delay = SystemClock.elapsedRealtime() - startTime

                    // For example, a first-load response after 120 ms posts setList 180 ms later.
                    // A later load, or one taking 300 ms or more, shows at once.
                    if (firstLoad && delay < 300) {
                        ThreadUtils.postDelayed(setList, 300 - delay)
                    } else {
                        setList()
                    }

                    firstLoad = false
                }, { throwable ->
                    AppLogger.logException(throwable)
                    stateController.showError()
                    // The error view's label shows the description derived from the failure,
                    // including the NO_RESULTS case.
                    val errorDesc = PosFail.fromThrowable(throwable).getErrorDescription(this@IssueCardOperation.fragment.context)
                    errorLabel.text = errorDesc.displayText
                }))
    }

    init {
        // The content view starts visible, showing an empty list until onResume starts the first
        // load.
        stateController.showContent()

        recyclerView.layoutManager = LinearLayoutManager(giftCardOpsFragment.context)
        adapter = GiftCardTypeAdapter(this, giftCardOpsFragment)
        recyclerView.adapter = adapter
        recyclerView.addOnScrollListener(fragment.hideKeyboardOnScrollListener)
        view.findViewById<Button>(R.id.try_again_button).setOnClickListener { loadCardTypes() }

        // On the first load the list is shown no sooner than 300 ms after the request started
        firstLoad = true
    }
}
