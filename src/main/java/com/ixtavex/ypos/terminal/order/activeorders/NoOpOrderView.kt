/*
 * Supplies an OrderDeliveryView whose methods do nothing and answer every query with a fixed
 * fallback value, so code that needs a view can hold one when no real screen is attached. The
 * class is open, so a subclass can override only the callbacks it cares about and inherit inert
 * versions of the rest. Boolean queries answer false, confirmation emits false, tender requests
 * fail with NOT_SUPPORTED, and several lookups return null. The one method with an outside effect
 * is showFailure, which passes the throwable to ErrorHandler.createErrorDialog. No state is kept,
 * so calls can come in any order and any number of times.
 */
package com.ixtavex.ypos.terminal.order.activeorders

import android.content.DialogInterface
import com.ixtavex.ypos.terminal.common.misc.DialogData
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest
import com.ixtavex.ypos.terminal.core.models.Customer
import com.ixtavex.ypos.terminal.core.models.CustomerAddress
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.PaidByStatus
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.core.models.Store
import com.ixtavex.ypos.terminal.core.models.Tender
import com.ixtavex.ypos.terminal.core.models.TenderType
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower
import com.ixtavex.ypos.terminal.order.StoreListener
import com.ixtavex.ypos.terminal.order.view.OrderDeliveryView
import org.joda.time.DateTime
import java.math.BigDecimal
import rx.Single
import rx.Subscription

/** Empty object that does nothing, but has a safe valid implementation of [OrderDeliveryView]. */
open class NoOpOrderView : OrderDeliveryView {
    override fun showProgress() { }
    override fun hideProgress() { }
    override fun showError() { }
    override fun showConfirm() { }
    override fun showWarning() { }
    override fun showInfo() { }
    /**
     * Emits false at once, so a caller waiting on the user's answer goes on as if the request was
     * declined rather than waiting for input.
     */
    override fun requestConfirmation(): Single<Boolean> {
        return Single.just(false)
    }

    override fun showChoices() = Unit

    override fun showAddressPicker() = Unit
    /**
     * Always false, so any address check made through this view reports the address as invalid.
     */
    override fun isAddressValid() = false
    override fun clearAddressFields() = Unit

    /**
     * Unlike showThrowable further down, which drops its argument, this still hands the throwable
     * to ErrorHandler, so failures reported here are not silently lost.
     */
    override fun showFailure(throwable: Throwable) {
        ErrorHandler.createErrorDialog(throwable)
    }

    override fun dismissDialog() = Unit

    override fun closeView() = Unit

    override fun focusFirstField() = Unit

    override fun isConfirmed(): Boolean {
        return false
    }

    override fun scrollToEnd() = Unit

    override fun requestTender(): Single<Tender> {
        // Delivers onError with a NOT_SUPPORTED PosFailThrowable instead of a tender, so
        // subscribers must handle the error path to get past a tender request.
        return Single.error(PosFailThrowable(PosFailType.NOT_SUPPORTED))
    }

    /**
     * Emits an empty string immediately, so a chain waiting on a save goes on at once; the emitted
     * value carries no data.
     */
    override fun observeSave(): Single<Any> =
            Single.just("")

    /**
     * Returns null rather than a Single, so callers must null-check before subscribing.
     */
    override fun requestInput(): Single<String>? = null
    override fun clearNote() = Unit

    override fun enableSubmit() = Unit
    override fun disableSubmit() = Unit

    override fun showKeyboard() = Unit
    override fun hideKeyboard() = Unit

    override fun refreshList() = Unit
    override fun clearList() = Unit

    override fun showMessage(messageId: Int) = Unit
    override fun showMessageWithAction(messageId: Int, onOk: rx.functions.Action0) = Unit

    override fun showCustomer(customer: Customer) = Unit
    override fun showAddress(address: CustomerAddress?) = Unit

    override fun showOrderReceipt(order: Order, receipt: RestaurantOrderReceipt) = Unit
    override fun showOrderReceiptWithNote(order: Order, receipt: RestaurantOrderReceipt,
                                          reason: String) = Unit

    override fun showPaidStatus(paidByStatus: PaidByStatus) = Unit
    override fun showZoneDialog(storeWithDeliveryZones: Store,
                                callback: DeliveryZoneDialogShower.DeliveryZoneSelectionListener) = Unit

    override fun showActionDialog(msg: String, onOk: rx.functions.Action0, onCancel: DialogInterface.OnClickListener) = Unit
    override fun showConfirmDialog(message: String, negativeAction: rx.functions.Action0, positiveAction: rx.functions.Action0) = Unit
    override fun showTenderType(tenderType: TenderType) = Unit
    override fun showThrowable(t: Throwable) = Unit

    override fun showAmountInput(callback: rx.functions.Action1<BigDecimal>) {
    }

    override fun setBusy(isBusy: Boolean) { }

    override fun setButtonsEnabled(buttonOk: Boolean, buttonCancel: Boolean) = Unit

    override fun showRefundDialog(callback: StoreListener) {
    }

    override fun showReceipts(allReceipts: MutableList<RestaurantOrderReceipt?>) = Unit

    override fun showOptions(options: MutableList<DialogOptions>?, selectedIndex: Int) = Unit

    override fun showDeliveryTime(dateTime: DateTime) = Unit

    /**
     * Never calls the given subscriber, so a Single built on this callback neither succeeds nor
     * fails.
     */
    override fun addToDelivery(sub: rx.SingleSubscriber<in Any>, r: AddToDeliveryRequest) = Unit

    override fun setChecked(checked: Boolean) = Unit
    override fun showItems(actions: List<DialogData>) = Unit
    override fun showText(details: String) = Unit

    override fun retryAddToDelivery(sub: rx.SingleSubscriber<in Any>, r: AddToDeliveryRequest) = Unit

    override fun setTitle(msg: String) = Unit
    override fun clearInput() = Unit
    override fun setInputText(s: String?) = Unit

    override fun enableView() = Unit

    override fun disableView() = Unit

    override fun onViewCreated2() = Unit
    override fun onViewShown() = Unit
    override fun onViewHidden() = Unit
    override fun onViewResumed() = Unit
    override fun onViewPaused() = Unit
    override fun onViewStopped() = Unit
    override fun onViewDestroyed() = Unit
    override fun onViewReady() = Unit

    override fun onViewClosed() = Unit
    override fun onViewReset() = Unit
    override fun onViewRefresh() = Unit
    override fun onViewUpdate() = Unit
    override fun onViewSelect() = Unit
    override fun onViewCancel() = Unit
    override fun onViewConfirm() = Unit
    override fun onViewSubmit() = Unit
    override fun onViewBack() = Unit
    override fun onViewNext() = Unit
    override fun resetView() = Unit
    /**
     * Returns null and does not keep the subscription, so this view never unsubscribes it later.
     */
    override fun addSub(sub: Subscription): Subscription? = null
    /**
     * Returns null for any resource id and arguments, so callers get no text from this view.
     */
    override fun getString(resId: Int, vararg args: Any): String? = null

    /**
     * Always false, so callers that check this before updating the view still go on to call the
     * no-op methods.
     */
    override fun isViewDestroyed(): Boolean =
            false

    override fun observe(observer: NotificationCenter.NotificationObserver, vararg ids: Int) = Unit
    override fun removeObservation(observer: NotificationCenter.NotificationObserver, key: Int) = Unit
}
