/*
 * Shows a non-cancelable kiosk payment dialog for one order and connects it to an
 * OrderCheckoutPresenter. show() inflates the layout, builds the dialog and then creates
 * KioskPaymentView. That view's init builds the UI state controller, creates and starts the
 * presenter, and finally builds ReceiptController, which subscribes to the presenter's
 * order/receipt stream. The presenter then drives the dialog back through the OrderDeliveryView
 * callbacks, and any callback not overridden here falls through to NoOpOrderView. All notification
 * observers and Rx subscriptions are collected in two shared holders, and both are released when
 * the dialog's root view detaches from the window.
 */
package com.ixtavex.ypos.terminal.kiosk

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.misc.DialogData
import com.ixtavex.ypos.terminal.common.misc.DialogHost
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.show
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.IntentHelper
import com.ixtavex.ypos.terminal.common.util.MainThreadRunner
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.Ref
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.helpers.BuildFlags
import com.ixtavex.ypos.terminal.core.models.AddToDeliveryRequest
import com.ixtavex.ypos.terminal.core.models.Customer
import com.ixtavex.ypos.terminal.core.models.CustomerAddress
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.PaidByStatus
import com.ixtavex.ypos.terminal.core.models.RestaurantOrderReceipt
import com.ixtavex.ypos.terminal.core.models.Store
import com.ixtavex.ypos.terminal.core.models.Tender
import com.ixtavex.ypos.terminal.core.models.TenderType
import com.ixtavex.ypos.terminal.hardware.HardwareRegister
import com.ixtavex.ypos.terminal.kiosk.views.GreedyDialogFrameLayout
import com.ixtavex.ypos.terminal.main.activities.MainActivity
import com.ixtavex.ypos.terminal.order.DeliveryZoneDialogShower
import com.ixtavex.ypos.terminal.order.DiscountDialogShower
import com.ixtavex.ypos.terminal.order.EmailReportDialog
import com.ixtavex.ypos.terminal.order.GiftCardDialog
import com.ixtavex.ypos.terminal.order.OrderStatusHistoryDialogShower
import com.ixtavex.ypos.terminal.order.PartySizeDialogShower
import com.ixtavex.ypos.terminal.order.PinpadSelectDialog
import com.ixtavex.ypos.terminal.order.ScanCodeDialogShower
import com.ixtavex.ypos.terminal.order.StoreListener
import com.ixtavex.ypos.terminal.order.StoreSelectionPresenter
import com.ixtavex.ypos.terminal.order.TipsDialogShower
import com.ixtavex.ypos.terminal.order.activeorders.DisplayMode
import com.ixtavex.ypos.terminal.order.activeorders.OrdersContext
import com.ixtavex.ypos.terminal.order.adapters.CardListAdapter
import com.ixtavex.ypos.terminal.order.adapters.OrderCheckoutAdapter
import com.ixtavex.ypos.terminal.order.checkout.OrderCheckoutPresenter
import com.ixtavex.ypos.terminal.order.checkout.OrderScreenController
import com.ixtavex.ypos.terminal.order.fragments.CustomPaymentFragment
import com.ixtavex.ypos.terminal.order.fragments.OrderPointsFragment
import com.ixtavex.ypos.terminal.order.host.OrderView
import com.ixtavex.ypos.terminal.order.activeorders.NoOpOrderView
import com.ixtavex.ypos.terminal.order.view.OrderDeliveryView
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import org.joda.time.DateTime
import rx.Observable
import rx.Single
import rx.SingleSubscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.functions.Func1
import java.math.BigDecimal
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit

/**
 * The activity hosts every child dialog and is finished once the order is paid. order is a var
 * because ReceiptController.handleOrderReceipt replaces it with each new order it accepts from the
 * presenter's stream.
 */
class KioskPaymentController(val activity: BaseActivity, var order: Order) {

    /**
     * Shared registry of notification observers: the pinpad-loading observer, tender observers
     * from requestTender, presenter observers via observe, and ReceiptController itself.
     * Everything in it is unregistered at once by clearObservers.
     */
    private val observersManager: ObserversManager = ObserversManager()
    /**
     * Collects the Rx subscriptions handed over through addSub, including the receipt stream
     * subscription, so clearObservers can unsubscribe them together.
     */
    private val subHelper: SubscriptionGuard = SubscriptionGuard()
    private val miscHelper = OperationStage()
    /**
     * Assigned only in show(), before KioskPaymentView is built, so the presenter callbacks fired
     * during the view's init can already read it. dismiss, isViewDestroyed and showThrowable all
     * read it.
     */
    private lateinit var dialog: AlertDialog

    companion object

    /**
     * The order of steps matters: the dialog must exist before the view is built, and the detach
     * hook must be set before the dialog shows, so the observers always get cleared when the
     * window goes away.
     */
    fun show() {
        val root = LayoutInflater.from(activity).inflate(R.layout.kioskpayment_d, null) as GreedyDialogFrameLayout
        dialog = DialogHelper.DialogBuilder(activity).setCustomView(root).setCancelable(false).create()

        val view = KioskPaymentView(root)
        root.detachFromWindowListener = { view.clearObservers() }
        dialog.show()
    }

    /**
     * The isShowing guard makes repeated Cancel taps harmless once the dialog is already gone.
     */
    private fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
    }

    /**
     * The presenter's view for the kiosk dialog. Being inner, it reaches the controller's
     * activity, order, dialog and shared holders. Interface methods not written below are
     * delegated to a NoOpOrderView instance.
     */
    inner class KioskPaymentView(val root: ViewGroup) : OrderDeliveryView by NoOpOrderView() {
        private var uiStateController: UiStateController
        private var presenter: OrderCheckoutPresenter
        /**
         * Assigned last in init, because ReceiptController's init reads the presenter. The ?.
         * calls in onViewNext and onViewReset tolerate presenter callbacks that arrive before the
         * assignment.
         */
        private var receiptController: ReceiptController? = null

        private val cancelButton: Button = root.findViewById(R.id.kiosk_cancel_button)
        private val payButton: Button

        private val errorLabel: TextView = root.findViewById(R.id.error_label)
        private val pinpadLoadingView: View = root.findViewById(R.id.loading_ui_pinpad)
        private val progressBarView: View = root.findViewById(R.id.loading_ui_progress_bar)

        /**
         * Token passed with every delayed finishActivity post made by setButtonsEnabled.
         */
        val lock = Any()

        init {
            payButton = root.findViewById(R.id.kiosk_pay_button)
            // Initial Pay action. setButtonsEnabled replaces this listener later, depending on
            // whether the order is paid.
            payButton.setOnClickListener { stopPresenter() }
            cancelButton.setOnClickListener { this@KioskPaymentController.dismiss() }

            // States are switched by index: showProgress uses 0, showThrowable uses 1, and
            // scrollToEnd and showReceiptDetails use 3. The panel helpers are used by
            // ReceiptController.
            uiStateController = UiStateController.Builder()
                .setLoadingView(root.findViewById(R.id.kiosk_payment_loading_ui))
                .setReceiptView(root.findViewById(R.id.receipt_ui))
                .setErrorView(root.findViewById(R.id.error_ui))
                .setFadeInAnim(R.anim.new_fade_in)
                .setFadeOutAnim(R.anim.new_fade_out)
                .build()

            // This view is passed as the presenter's view, and the payment kind is fixed to credit
            // card. onCreate must run before ReceiptController is built, because ReceiptController
            // immediately subscribes to presenter.receiptObservable.
            presenter = OrderCheckoutPresenter(this, order, false, false, false, PaidByStatus.CREDIT_CARD)
            presenter.onCreate()
            receiptController = ReceiptController()

            // The retry button is looked up optionally. When present, it reruns whatever action
            // the presenter last attempted, typically after the error state has been shown.
            root.findViewById<View>(R.id.try_again_button)?.setOnClickListener {
                presenter.retryLastAction()
            }

            // Pinpad loading notifications swap the two loading indicators. The observer sits in
            // the shared registry, so it is removed on detach.
            observersManager.register(NotificationCenter.NotificationObserver { id, args ->
                when (id) {
                    NotificationCenter.PINPAD_LOADING_ON -> switchLoadingView(true)
                    NotificationCenter.PINPAD_LOADING_OFF -> switchLoadingView(false)
                }
            }, NotificationCenter.PINPAD_LOADING_ON, NotificationCenter.PINPAD_LOADING_OFF)
        }

        /** Pay: the balance due (the amount on the button), in full, by the presenter's payment kind (card). */
        private fun stopPresenter() {
            // The amount must be applied before checkout, so that checkout charges exactly the
            // remaining balance.
            presenter.applyAmount(presenter.amountRemaining, false, false)
            presenter.checkout()
        }

        /** The paid order is finished: reloaded, it shows paid and Pay becomes Close (see setButtonsEnabled). */
        override fun onViewClosed() {
            presenter.reloadOrder()
        }

        /**
         * Called from the root's detach listener. This also removes ReceiptController's
         * registration, any pending tender observer and the receipt stream subscription.
         */
        fun clearObservers() {
            observersManager.unregisterAll()
            subHelper.unsubscribe()
        }

        private fun finishActivity() {
            activity.finish()
        }

        private fun getActivity(): BaseActivity = activity

        /**
         * May be null when the activity has no current fragment. Several dialog showers below
         * receive it as their host.
         */
        val fragment get() = activity.anyFragment

        val paymentPresenter: OrderScreenController get() = presenter

        /**
         * Example: with 12.50 remaining, the button reads the pay label, a line break, then the
         * formatted amount. It is left alone once paid, because setButtonsEnabled has switched the
         * text to Close.
         */
        private fun updatePayText() {
            if (!presenter.isPaid) {
                val amount = Formatter.formatAmount(presenter.amountRemaining)
                payButton.text = DeviceUtils.getString(R.string.pay) + "\n" + amount
            }
        }

        /**
         * pinpad=true fades out the progress bar and fades in the pinpad view; false does the
         * reverse. Each half acts only when visibility differs, so repeated notifications of the
         * same kind change nothing.
         */
        private fun switchLoadingView(pinpad: Boolean) {
            val viewToHide = if (pinpad) progressBarView else pinpadLoadingView
            val viewToShow = if (pinpad) pinpadLoadingView else progressBarView
            if (viewToHide.visibility == View.VISIBLE) {
                // GONE is set only in the end action, so the fade-out finishes before the view
                // leaves the layout.
                viewToHide.animate().alpha(0f).withEndAction { viewToHide.visibility = View.GONE }.start()
            }
            if (viewToShow.visibility == View.GONE) {
                viewToShow.visibility = View.VISIBLE
                // Alpha is reset to 0 before becoming visible, so the view fades in instead of
                // appearing fully opaque for a frame.
                viewToShow.alpha = 0f
                viewToShow.animate().alpha(1f).start()
            }
        }

        override fun clearInput() {
            Utilities.initialize()
        }

        override fun resetView() {
            Utilities.initialize()
        }

        override fun onViewCancel() {
            BaseFragment.hideSoftKeyboard(activity)
        }

        /**
         * Opens the discount dialog for the presenter, hosted by the current fragment, with no
         * listener.
         */
        override fun enableView() {
            DiscountDialogShower(paymentPresenter, fragment, null).show()
        }

        override fun disableView() {
            Utilities.initialize()
        }

        /**
         * Refreshes the pay label, then broadcasts SUBMIT_PAYMENT with this view as the sender.
         */
        override fun onViewSubmit() {
            updatePayText()
            NotificationCenter.getInstance().postNotification(NotificationCenter.SUBMIT_PAYMENT, this)
        }

        /**
         * Refreshes the adapter before broadcasting ORDER_NEXT with this view as the sender.
         */
        override fun onViewNext() {
            receiptController?.clearAdapter()
            NotificationCenter.getInstance().postNotification(NotificationCenter.ORDER_NEXT, this)
        }

        override fun setTitle(title: String?) {
            Toaster.show(activity, title)
        }

        /**
         * Both buttons are re-enabled through setButtonsEnabled, which turns Pay into Close if the
         * order is paid. RESULT_OK is set on the host activity unless it is MainActivity.
         */
        override fun hideProgress() {
            setButtonsEnabled(payEnabled = true, cancelEnabled = true)
            val orderActivity = activity as FragmentActivity?
            if (orderActivity != null && orderActivity !is MainActivity) {
                orderActivity.setResult(Activity.RESULT_OK)
            }
        }

        override fun showMessage(resId: Int) {
            Toaster.show(activity, resId)
        }

        override fun onViewHidden() {
            NotificationCenter.getInstance().postNotification(NotificationCenter.PRESENTER_HIDDEN, presenter)
        }

        /**
         * Once the dialog is hidden, the view counts as destroyed to the presenter.
         */
        override fun isViewDestroyed(): Boolean {
            return !dialog.isShowing
        }

        /**
         * Completes at once with a placeholder value, so any save step in the presenter continues
         * immediately.
         */
        override fun observeSave(): Single<Any> {
            return Single.just<Any>("")
        }

        override fun onViewReset() {
            receiptController?.reloadAdapter()
        }

        /**
         * Errors arriving after dismissal are dropped. Otherwise the error state is shown, with
         * text taken from the PosFail description for this activity.
         */
        override fun showThrowable(throwable: Throwable?) {
            if (!dialog.isShowing) return
            uiStateController.setState(1)
            errorLabel.text = PosFail.fromThrowable(throwable).getErrorDescription(getActivity()).displayText
        }

        override fun onViewUpdate() {
            OrderStatusHistoryDialogShower(paymentPresenter, fragment).showHistory()
        }

        /**
         * Finishes the host activity, if there is one.
         */
        override fun onViewSelect() {
            val activity = getActivity() as FragmentActivity?
            activity?.finish()
        }

        /**
         * The state follows presenter.isPaid. Paid: the button becomes Close and finishes the
         * activity 10 ms after a tap, Cancel is hidden, and with kiosk auto-close enabled the
         * activity also finishes after 5000 ms. Unpaid: the amount label is refreshed, the button
         * is enabled by canPay(false), and Pay goes back to stopPresenter. Each call replaces the
         * previous click listener.
         */
        override fun setButtonsEnabled(payEnabled: Boolean, cancelEnabled: Boolean) {
            if (presenter.isPaid) {
                payButton.isEnabled = true
                payButton.setText(R.string.close)
                payButton.setOnClickListener { MainThreadRunner.postDelayed({ finishActivity() }, 10, lock) }
                cancelButton.hide()
                if (AppSettings.isKioskAutoCloseUiAfterPayment()) {
                    MainThreadRunner.postDelayed({ finishActivity() }, 5000, lock)
                }
            } else {
                updatePayText()
                payButton.isEnabled = presenter.canPay(false)
                payButton.setOnClickListener { stopPresenter() }
                cancelButton.show()
            }
        }

        fun showEmailReport() {
            // Emails a report for the presenter's current order id.
            EmailReportDialog(fragment).setOrderId(paymentPresenter.order.orderId).show()
        }

        override fun showRefundDialog(listener: StoreListener?) {
            // Loads the store list for selection, and results go to the given listener.
            StoreSelectionPresenter(listener, fragment).loadStores()
        }

        /**
         * Shown as a NOT_SUPPORTED failure dialog through showFailure.
         */
        override fun showError() {
            showFailure(PosFailThrowable(PosFailType.NOT_SUPPORTED))
        }

        /**
         * Hands order and receipt to the registered fiscal payment processor. Without one, the
         * failure is only logged and no UI changes.
         */
        override fun showOrderReceipt(order: Order?, receipt: RestaurantOrderReceipt?) {
            if (HardwareRegister.hasFiscalPaymentProcessor()) {
                HardwareRegister.getFiscalPaymentProcessor().startPayment(order, receipt, getActivity())
            } else {
                val fail = PosFail.fromString("Hardware Payment Integration not set")
                AppLogger.logException(PosFailThrowable(fail))
            }
        }

        /**
         * Same as showOrderReceipt, but the note is passed on to the processor.
         */
        override fun showOrderReceiptWithNote(order: Order?, receipt: RestaurantOrderReceipt?, note: String?) {
            if (HardwareRegister.hasFiscalPaymentProcessor()) {
                HardwareRegister.getFiscalPaymentProcessor().startPayment(order, receipt, getActivity(), note)
            } else {
                val fail = PosFail.fromString("Hardware Payment Integration not set")
                AppLogger.logException(PosFailThrowable(fail))
            }
        }

        /**
         * Uses the fragment-hosted error dialog when a fragment exists, otherwise the
         * activity-hosted one.
         */
        override fun showFailure(throwable: Throwable?) {
            val frag = fragment
            if (frag != null) {
                ErrorHandler.createErrorDialog(throwable, frag, true)
            } else {
                ErrorHandler.createErrorDialog(throwable, getActivity())
            }
        }

        override fun showZoneDialog(store: Store?, listener: DeliveryZoneDialogShower.DeliveryZoneSelectionListener?) {
            DeliveryZoneDialogShower(listener, fragment, store).show()
        }

        /**
         * Subscriptions added here live until clearObservers.
         */
        override fun addSub(sub: Subscription?): Subscription {
            return subHelper.add(sub)
        }

        override fun addToDelivery(subscriber: SingleSubscriber<in Any>?, req: AddToDeliveryRequest?) {
            // The cast throws a ClassCastException if the current fragment is null or is not a
            // DialogHost.
            PartySizeDialogShower(getActivity().anyFragment as DialogHost, subscriber, req).show()
        }

        override fun isAddressValid(): Boolean {
            // True only on tablets while the current fragment is an OrderPointsFragment.
            return DeviceUtils.isTablet() && fragment is OrderPointsFragment
        }

        /**
         * Shows the custom payment fragment, then returns a Single that waits for TENDER_SELECTED
         * or TENDER_CANCELLED. The observer is created only on subscription, so it is held in a
         * Ref for the unregister step. Each subscription stores its own observer in the same Ref.
         */
        override fun requestTender(): Single<Tender> {
            val frag = CustomPaymentFragment.newInstance(true)
            frag.setTargetFragment(getActivity().anyFragment, 78787)
            frag.show(getActivity().supportFragmentManager, frag.logTag)
            val observers = observersManager
            val observerRef = Ref<NotificationCenter.NotificationObserver>(null)
            // Runs on the main thread and reads observerRef.value when it executes, so it removes
            // whichever observer the latest subscription stored, under both ids.
            val unregisterAction = Action0 {
                MainThreadRunner.post {
                    // ui thread
                    observers.unregister(observerRef.value, NotificationCenter.TENDER_SELECTED)
                    observers.unregister(observerRef.value, NotificationCenter.TENDER_CANCELLED)
                }
            }
            return Single.create(Single.OnSubscribe<Tender> { subscriber ->
                subscribeTender(subscriber, observerRef, observers)
            }).doOnEach {
                unregisterAction.call()
            }.doOnUnsubscribe(unregisterAction)
        }

        /**
         * TENDER_SELECTED succeeds with the Tender in args[0]. TENDER_CANCELLED fails with
         * USER_CANCELS_OPERATION. Any other id fails with a generic error. The Ref is filled
         * before registering, so unregisterAction can find the observer.
         */
        private fun subscribeTender(subscriber: SingleSubscriber<in Tender>, observerRef: Ref<NotificationCenter.NotificationObserver>, observers: ObserversManager) {
            observerRef.value = (NotificationCenter.NotificationObserver { id, args ->
                if (id == NotificationCenter.TENDER_SELECTED) {
                    val tender = args[0] as Tender
                    subscriber.onSuccess(tender)
                } else if (id == NotificationCenter.TENDER_CANCELLED) {
                    subscriber.onError(PosFailThrowable(PosFailType.USER_CANCELS_OPERATION))
                } else {
                    subscriber.onError(PosFailThrowable("Got unknown notification in selectCustomPaymentTender"))
                }
            })
            observers.register(observerRef.value!!, NotificationCenter.TENDER_SELECTED, NotificationCenter.TENDER_CANCELLED)
        }

        /**
         * Opens the tips dialog, and the entered amount is delivered to amountAction.
         */
        override fun showAmountInput(amountAction: Action1<BigDecimal>?) {
            TipsDialogShower(getActivity().anyFragment, amountAction, paymentPresenter).show()
        }

        /**
         * Opens the code scanner, and each scanned code is resolved through lookupString.
         */
        override fun closeView() {
            val frag = getActivity().anyFragment
            ScanCodeDialogShower(frag, false, Func1<String, Single<Boolean>> { code ->
                lookupString(code)
            }).start()
        }

        /**
         * fromCallable defers BuildFlags.getFileName until subscription and turns any exception it
         * throws into an error. The resulting name loads a tender through the presenter, and
         * whatever that load emits is mapped to true.
         */
        private fun lookupString(code: String): Single<Boolean> {
            return Single.fromCallable(Callable { BuildFlags.getFileName(code) })
                .flatMap(Func1 { filename: String -> presenter.loadTenderByName(filename).map(Func1 { _: Any? -> true }) })
        }

        override fun scrollToEnd() {
            uiStateController.setState(3)
        }

        override fun showMessageWithAction(resId: Int, action: Action0?) {
            AlertDialogHelper.showConfirmDialogById(activity, resId, action, null)
        }

        override fun showActionDialog(message: String?, action: Action0?, cancel: DialogInterface.OnClickListener?) {
            AlertDialogHelper.showConfirmDialog(activity, message, action, cancel)
        }

        /**
         * GiftCardDialog emits into the subscriber. first() takes the first value and ends the
         * stream, and if the dialog completes without a value, it fails with
         * NoSuchElementException.
         */
        override fun requestInput(): Single<String> {
            return Observable.create(Observable.OnSubscribe<String> { subscriber ->
                GiftCardDialog(getActivity().anyFragment, subscriber!!).show()
            }).first().toSingle()
        }

        override fun clearNote() {
            // A null order only shows a loading toast. Otherwise, a checkout screen is started for
            // this order.
            val order = presenter.order
            if (order == null) {
                showMessage(R.string.loading)
                return
            }
            IntentHelper.startOrderCheckout(getActivity(), order, false, true, true, null)
        }

        override fun showOptions(actions: List<DialogOptions>?, title: Int) {
            // Shows the options as a list dialog, titled by the resource id.
            AlertDialogHelper.showListDialogFull(actions, getActivity(), getString(title), true, null, false, true, false, false)
        }

        /**
         * PinpadSelectDialog receives the Ref, so the error path below can close it. With no
         * activity, the Single fails immediately.
         */
        override fun requestConfirmation(): Single<Boolean> {
            val ref = Ref<Dialog>()
            return Observable.create(Observable.OnSubscribe<Boolean> { subscriber ->
                val activity = getActivity() as FragmentActivity?
                if (activity == null) {
                    subscriber.onError(PosFailThrowable("Dead fragment"))
                    return@OnSubscribe
                }
                PinpadSelectDialog(activity!!, subscriber, ref).show()
            }).first().toSingle().timeout(1, TimeUnit.MINUTES, AndroidSchedulers.mainThread()).doOnError { _ ->
                try {
                    val dialog = ref.value
                    if (dialog != null && dialog.isShowing) {
                        dialog.dismiss()
                    }
                } catch (e: Exception) {
                    AppLogger.logException(e)
                }
            }
        }

        /**
         * Switches to state 0 and posts RECEIPT_RELOAD with this view as the sender, which
         * ReceiptController answers by showing the payment panel.
         */
        override fun showProgress() {
            uiStateController.setState(0)
            NotificationCenter.getInstance().postNotification(NotificationCenter.RECEIPT_RELOAD, this)
        }

        /**
         * Presenter observers share the controller's registry, so they are removed on detach like
         * the rest.
         */
        override fun observe(observer: NotificationCenter.NotificationObserver, vararg ids: Int) {
            observersManager.register(observer, *ids)
        }

        /**
         * Switches to state 3 and posts RECEIPT_UPDATED, which ReceiptController answers by
         * showing the receipt panel.
         */
        fun showReceiptDetails() {
            uiStateController.setState(3)
            NotificationCenter.getInstance().postNotification(NotificationCenter.RECEIPT_UPDATED, this)
        }

        override fun removeObservation(observer: NotificationCenter.NotificationObserver?, id: Int) {
            observersManager.unregister(observer, id)
        }

        override fun showDeliveryTime(time: DateTime?) {
        }

        override fun getString(resId: Int, vararg formatArgs: Any): String {
            return activity.getString(resId, *formatArgs)
        }

        /**
         * Tapping row `which` runs that entry's callback with the dialog, then dismisses the
         * dialog.
         */
        override fun showItems(actions: List<DialogData>) {
            val builder = AlertDialog.Builder(getActivity())
            val adapter = CardListAdapter(getActivity(), actions)
            builder.setAdapter(adapter, DialogInterface.OnClickListener { dialog, which ->
                actions[which].callback.call(dialog)
                dialog.dismiss()
            })
            DialogHelper.showDialog(builder.create(), getActivity())
        }

        override fun showCustomer(customer: Customer?) {}

        override fun showTenderType(type: TenderType?) {}

        override fun showReceipts(receipts: List<RestaurantOrderReceipt>?) {}

        /**
         * Renders the current order and receipt into the recycler view and toggles the paid and
         * refund stamps. It implements OrderView for the adapter's context and
         * NotificationObserver for the receipt panel switches.
         */
        inner class ReceiptController : NotificationCenter.NotificationObserver, OrderView {
            private val emptyLabel: TextView? = root.findViewById(R.id.empty_ui)
            /**
             * recyclerView, paidStamp and refundStamp are dereferenced with !! later, so the
             * layout must contain them.
             */
            private val recyclerView: RecyclerView? = root.findViewById(R.id.recycler_view)
            private val paidStamp: View? = root.findViewById(R.id.paid_stamp)
            private val refundStamp: View? = root.findViewById(R.id.refund_stamp)
            private var checkoutAdapter: OrderCheckoutAdapter? = null

            private var receipt: RestaurantOrderReceipt? = null

            /**
             * Set true when we know we're waiting for an update on the order and receipt.
             */
            private var waitingOrderAndReceiptUpdate = false
            private var pending = false

            init {
                setupRecyclerView()
            }

            private val logTag = "ReceiptController"

            /**
             * Panel choice: on a tablet with a closed presenter and a null order, the empty panel
             * is shown; every other case shows the payment panel. The receipt stream subscription
             * goes through addSub, so it ends on detach.
             */
            fun setupRecyclerView() {
                emptyLabel?.setText(R.string.no_order_selected)
                checkoutAdapter = OrderCheckoutAdapter(ReceiptPresenterAdapter(this))
                recyclerView!!.setHasFixedSize(true)

                val animator = DefaultItemAnimator()
                recyclerView!!.itemAnimator = animator
                val layoutManager = LinearLayoutManager(activity)
                layoutManager.orientation = LinearLayoutManager.VERTICAL
                recyclerView!!.layoutManager = layoutManager
                recyclerView!!.adapter = checkoutAdapter
                if (pending) {
                    uiStateController.showPaymentPanel()
                } else if (DeviceUtils.isTablet()) {
                    if (orderPresenter!!.isClosed) {
                        if (orderPresenter!!.order == null) {
                            uiStateController.showEmptyPanel()
                        } else {
                            uiStateController.showPaymentPanel()
                        }
                    } else {
                        uiStateController.showPaymentPanel()
                    }
                } else {
                    uiStateController.showPaymentPanel()
                }

                // Register order/receipt observable and notifications
                addSub(orderPresenter!!.receiptObservable.subscribe(Action1<Pair<Order, RestaurantOrderReceipt>> { pair -> handleOrderReceipt(pair) }))
                // Registered in the controller's shared registry, so clearObservers removes this
                // observer too.
                this@KioskPaymentController.observersManager.register(this, NotificationCenter.RECEIPT_RELOAD, NotificationCenter.RECEIPT_UPDATED)
            }

            /**
             * Updates are skipped while waitingOrderAndReceiptUpdate is set and either the same
             * order instance or the same receipt instance arrives again; identity is compared, not
             * equality. An accepted pair replaces the controller's order, feeds the adapter and
             * shows the receipt panel.
             */
            private fun handleOrderReceipt(pair: Pair<Order, RestaurantOrderReceipt>) {
                if (waitingOrderAndReceiptUpdate && (pair.first === this@KioskPaymentController.order || pair.second === receipt)) {
                    // Nothing has changed, so don't waste time redrawing everything
                    waitingOrderAndReceiptUpdate = false
                    AppLogger.logDebug(logTag, "handleOrderReceipt: skip due nothing change or waitingOrderAndReceiptUpdate")
                    return
                }

                // Since && binds tighter than ||, a null receipt is always skipped, while a null
                // order is skipped only when the presenter is closed.
                if (presenter.isClosed && pair.first == null || pair.second == null) {
                    // Order or receipt is null and already closed, no need to update ui
                    AppLogger.logDebug(logTag, "handleOrderReceipt: skip due closed ui and one of items is null")
                    return
                }
                AppLogger.logDebug(logTag, "handleOrderReceipt: process new order and receipt")
                waitingOrderAndReceiptUpdate = false
                // If the presenter is not closed and the order is null, the !! here throws.
                this@KioskPaymentController.order = pair.first!!
                receipt = pair.second
                checkoutAdapter!!.onOrderChanged(pair.first, pair.second)
                uiStateController.showReceiptPanel()
                val paid = this@KioskPaymentController.order.isPaidOrRefunded
                // Refunded orders show only the refund stamp, paid orders only the paid stamp, and
                // unpaid orders neither.
                if (paid) {
                    val refunded = this@KioskPaymentController.order.isRefunded

                    paidStamp!!.visibility = if (refunded) View.GONE else View.VISIBLE
                    refundStamp!!.visibility = if (refunded) View.VISIBLE else View.GONE
                } else {
                    paidStamp!!.visibility = View.GONE
                    refundStamp!!.visibility = View.GONE
                }
            }

            /**
             * ReceiptController reads it through this property during init.
             */
            val orderPresenter: OrderScreenController? get() = this@KioskPaymentView.presenter

            fun clearAdapter() {
                if (checkoutAdapter != null) {
                    checkoutAdapter!!.notifyDataChanged()
                }
            }

            fun reloadAdapter() {
                // Requires the adapter built in setupRecyclerView.
                checkoutAdapter!!.refreshStatus()
            }

            /**
             * This observer is registered only for RECEIPT_RELOAD and RECEIPT_UPDATED, with the
             * posting view in args[0]. Posts from any other sender are ignored. RELOAD returns
             * early, so one call never switches panels twice.
             */
            override fun didReceivedNotification(id: Int, vararg args: Any) {
                if (id == NotificationCenter.RECEIPT_RELOAD) {
                    val sender = args[0]
                    if (sender === this@KioskPaymentView) {
                        uiStateController.showPaymentPanel()
                        return
                    }
                }
                if (id == NotificationCenter.RECEIPT_UPDATED) {
                    val sender = args[0]
                    if (sender === this@KioskPaymentView) {
                        uiStateController.showReceiptPanel()
                    }
                }
            }

            /**
             * These overrides give the adapter's OrdersContext the shared registry, the presenter
             * and the activity as context.
             */
            override fun getObserversManager(): ObserversManager {
                return this@KioskPaymentController.observersManager
            }

            override fun getPresenter(): OrderScreenController {
                return this@KioskPaymentView.presenter
            }

            override fun getContext(): Context {
                return this@KioskPaymentController.activity
            }

            /**
             * Creating this context always sets DisplayMode.RECEIPT, so the adapter lays items out
             * as a receipt.
             */
            private inner class ReceiptPresenterAdapter(view: OrderView) : OrdersContext(view) {
                init {
                    displayMode = DisplayMode.RECEIPT
                }
            }

        }
    }
}
