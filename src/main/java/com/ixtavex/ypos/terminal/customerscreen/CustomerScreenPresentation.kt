/*
 * Puts the open checkout's receipt on a secondary display. onCreate builds the receipt view,
 * starts the session's promo rotation on its two promo slots and registers for two order
 * notifications. Each notification checks whether the active checkout presenter has changed, and
 * if so refreshReceipts moves the subscription to that presenter's receipt stream. Each order and
 * receipt pair it emits is bound into receipt sections, which are created on first use, and into
 * the item adapter. onStop releases the subscription, the observers and the promo rotation, then
 * posts customerScreenDestroyed.
 */
package com.ixtavex.ypos.terminal.customerscreen

import android.app.Presentation
import android.content.Context
import android.os.Bundle
import android.view.Display
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.customerscreen.views.ReceiptScreenView
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter
import rx.Subscription

/**
 * The customer-facing second screen: the open checkout's receipt (items, totals, discounts,
 * taxes) over the store's rotating promo images. It follows the checkout created last.
 */
class CustomerScreenPresentation(context: Context, display: Display) : Presentation(context, display),
    NotificationCenter.NotificationObserver {

    private lateinit var receiptView: ReceiptScreenView
    /**
     * Created once and attached to the items list only when the sections are first added, so later
     * receipts reuse the same adapter.
     */
    private val itemsAdapter = OrderItemAdapter(this)
    /**
     * The presenter whose receipt is being followed, compared by identity, so a notification
     * resubscribes only when the active presenter is a different object.
     */
    private var followed: OrderCheckoutPresenter? = null
    private var subscription: Subscription? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        receiptView = ReceiptScreenView(context, this)
        setContentView(receiptView)
        // Each step is null-checked: with no session, no kitchen module or no customer screen, the
        // promos simply do not rotate.
        PosAccount.getSession()?.kitchenModule?.customerScreen()?.start(receiptView.firstPromo, receiptView.secondPromo)
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.orderLoadingFinished)
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.ORDER_UPDATED)
    }

    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        // Both notification ids are handled the same way, and the id and arguments are ignored.
        if (followed !== OrderCheckoutPresenter.getActive()) refreshReceipts()
    }

    /** Follows the open checkout's receipt; with none open only the promos show. */
    fun refreshReceipts() {
        val presenter = OrderCheckoutPresenter.getActive()
        // The same identity check as in didReceivedNotification, so calling this directly with an
        // unchanged presenter leaves the subscription in place.
        if (presenter === followed) return
        followed = presenter
        // The old subscription is dropped first, so a previous checkout can no longer overwrite
        // the receipt; with no presenter the subscription becomes null.
        subscription?.unsubscribe()
        subscription = presenter?.receiptObservable?.subscribe { pair ->
            val order = pair.first
            val receipt = pair.second
            // A pair missing the order or the receipt is skipped, and whatever was bound last
            // stays on screen.
            if (order != null && receipt != null) showReceipt(OrderSummary(order, receipt, null, presenter))
        }
    }

    private fun showReceipt(summary: OrderSummary) {
        var sections = receiptView.getRv()
        // The sections are added on the first receipt only, so until then the view shows just the
        // promos.
        if (sections == null) {
            receiptView.addSections()
            sections = receiptView.getRv()!!
            sections.itemsList.layoutManager = LinearLayoutManager(context)
            sections.itemsList.adapter = itemsAdapter
        }
        sections.bind(summary)
        itemsAdapter.updateItems(summary.receipt.orderedItems)
        receiptView.requestLayout()
    }

    override fun onStop() {
        // Receipt updates stop before the observers are removed, so no late emission binds into a
        // screen that is stopping.
        subscription?.unsubscribe()
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.orderLoadingFinished)
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.ORDER_UPDATED)
        PosAccount.getSession()?.kitchenModule?.customerScreen()?.stop()
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.customerScreenDestroyed)
        super.onStop()
    }
}
