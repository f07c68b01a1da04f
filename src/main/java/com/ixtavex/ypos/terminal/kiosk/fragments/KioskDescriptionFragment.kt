/*
 * Shows one menu item in a dialog fragment with its image, title, price and description and a
 * quantity stepper, and adds the chosen quantity to the order. onCreate takes the item from the
 * hosting KioskOrderMakerActivity's presenter. onCreateDialog gets its root view from the base
 * fragment, binds the views, and wires data and listeners only when an item is present; otherwise
 * onResume shows a generic error and dismisses. The add action goes through
 * presenter.addItemWithQuantity and dismisses on success, while the stepper updates the count and
 * the total price locally.
 */
package com.ixtavex.ypos.terminal.kiosk.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.isNull
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.ImageLoader
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.core.models.MenuItem
import com.ixtavex.ypos.terminal.kiosk.activities.KioskOrderMakerActivity
import rx.functions.Action1

class KioskDescriptionFragment : BaseFragment() {

    private lateinit var imageView       : ImageView
    private var rootView                 : View?         = null
    private lateinit var closeButton     : ImageView
    private lateinit var descriptionView : TextView
    private lateinit var placeholderView : TextView
    private lateinit var removeButton    : Button
    private lateinit var itemCountView   : TextView
    private lateinit var addButton       : Button
    private lateinit var priceView       : TextView
    private lateinit var titleView       : TextView
    private lateinit var addItemLayout   : LinearLayout
    private var dialog                   : AlertDialog?  = null

    private var menuItem : MenuItem?        = null
    /**
     * Starts at 1 and is changed only by the stepper buttons. It never drops below 0, and at 0 the
     * add layout is disabled.
     */
    private var quantity: Int               = 1

    companion object KioskDescriptionFactory {
        @JvmStatic
        fun newInstance(): KioskDescriptionFragment {
            val bundle     = Bundle()
            val fragment   = KioskDescriptionFragment()
            // Passes the layout resource in the arguments bundle under layoutIdArg; onCreateDialog
            // obtains its root view from super.onCreateView.
            bundle.putInt("layoutIdArg", R.layout.kioskdescription_f)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the host is not a KioskOrderMakerActivity or the presenter has no selection;
        // onResume handles that case.
        menuItem = (activity as? KioskOrderMakerActivity)?.presenter?.selectedMenuItem
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater: LayoutInflater = LayoutInflater.from(activity)

        // The view is built by hand for the dialog, with no container, so onViewCreated is called
        // manually just below.
        rootView = super.onCreateView(inflater, null, null)

        rootView!!.run {
            onViewCreated(this, null)
            placeholderView = findViewById(R.id.placeholder)
            imageView       = findViewById(R.id.item_image)
            descriptionView = findViewById(R.id.description)
            removeButton    = findViewById(R.id.menuItemRemove)
            itemCountView   = findViewById(R.id.menuItemCount)
            addButton       = findViewById(R.id.menuItemAdd)
            priceView       = findViewById(R.id.item_price)
            titleView       = findViewById(R.id.title)
            closeButton     = findViewById(R.id.close_button)
            addItemLayout   = findViewById(R.id.add_item)
        }

        dialog = DialogHelper.DialogBuilder(activity)
            .setCustomView(rootView)
            .setOnCancelListener(DialogInterface.OnCancelListener { dismiss() })
            .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            .create()

        dialog?.setOnShowListener { rootView?.setPadding(0, 0, 0, 0) }

        // Without an item the views keep their layout defaults and get no listeners; onResume then
        // closes the dialog.
        if (menuItem != null) {
            bindMenuItem()
            bindClickListeners()
            bindImage()
        }

        return dialog!!
    }

    private fun bindMenuItem() {
        menuItem?.apply {
            titleView.text = this.name?.orEmpty() ?: ""
            priceView.text = Formatter.formatAmount(this.price)
            // Here quantity is still 1, so the price shows the unit amount. The stepper later
            // shows quantity times price: for example, a price of 2.5 and a quantity of 3 gives
            // 7.5.
            itemCountView.text = resources.getString(R.string.x_counter, quantity)
            if (!this.description.isNullOrEmpty()) {
                descriptionView.text = this.description
                descriptionView.visibility = View.VISIBLE
            } else {
                descriptionView.visibility = View.GONE
            }
        }
    }

    private fun bindClickListeners() {
        closeButton.setOnClickListener { dialog!!.dismiss() }
        // A new guard is created per binding. tryStart blocks repeated taps while an add is
        // pending, and only the failure path releases it, because success dismisses the dialog.
        var clickGuard = OperationStage()
        addItemLayout.setOnClickListener {
            // Taps are ignored when the host is not a KioskOrderMakerActivity.
            val activity = activity as? KioskOrderMakerActivity ?: return@setOnClickListener
            if (!clickGuard.tryStart("add_menu_item"))
                return@setOnClickListener
            // The subscription is registered with the activity rather than the fragment.
            activity.addSubscription(activity.presenter.addItemWithQuantity(menuItem, quantity)
                .subscribe(Action1 {
                    dismiss()
                }, Action1 { ex ->
                    clickGuard.markDone("add_menu_item")
                    AppLogger.logException(ex)
                    ErrorHandler.createErrorDialog(ex)
                }))
        }

        removeButton.setOnClickListener {
            // The count floors at 0, and updateAddItemEnabled then disables adding.
            if (quantity > 0) {
                quantity--
            }
            updateAddItemEnabled()
            itemCountView.text = resources.getString(R.string.x_counter, quantity)
            // menuItem is non-null here, since these listeners are bound only after the check in
            // onCreateDialog.
            priceView.text = Formatter.formatFloatAmount(quantity * menuItem!!.price.toFloat())
        }

        // The count has no upper bound.
        addButton.setOnClickListener {
            quantity++
            itemCountView.text = resources.getString(R.string.x_counter, quantity)
            priceView.text = Formatter.formatFloatAmount(quantity * menuItem!!.price.toFloat())
            updateAddItemEnabled()
        }
    }


    private fun updateAddItemEnabled() {
        addItemLayout.setEnabled(quantity > 0)
    }

    override fun onResume() {
        super.onResume()
        // This check runs on every resume, so a fragment created without an item closes as soon as
        // it is shown.
        if (menuItem.isNull()) {
            // Just show generic message for internal errors
            ErrorHandler.showErrorMessage(PosFailThrowable(PosFailType.INTERNAL_UNEXPECTED), false)
            dismiss()
        }
    }

    private fun bindImage() {
        menuItem?.apply {
            // An item with an image id loads a cropped image at half the display width. Otherwise
            // a placeholder letter is shown over a rounded background.
            if (this.image?.imageId != null) {
                ImageLoader.getCroppedImage(this.image.imageId, DeviceUtils.getDisplaySize().x / 2, false)
                    .placeholder(R.color.transparent)
                    .error(R.color.transparent)
                    .into(imageView)
            } else {
                placeholderView.setVisibility(View.VISIBLE)
                var name    = this.name ?: ""
                // This is the first character of the name, for example "Burger" gives "B". A null
                // or empty name gives empty text.
                var strText = if (name.isNullOrEmpty()) "" else name.substring(0, 1)
                placeholderView.setText(strText)
                ImageLoader.getPicasso().load(R.drawable.rounded_background_placeholder_10)
                    .placeholder(R.color.transparent)
                    .into(imageView)
            }
        }
    }

    override val logTag: String get() {
        return "KioskDescriptionFragment"
    }


}
