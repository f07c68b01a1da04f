/*
 * Shows a dialog that adds a catalog item to an inventory act or edits an existing position, with
 * three linked amount fields (base price, quantity, total) typed through an on-screen keypad.
 * Every keypad entry is written into the shared AmountState, and applyField recomputes the
 * dependent value and rewrites the other fields. A quantity entry also starts an asynchronous
 * price lookup whose newest result can overwrite price and total. For write-off, audit and
 * transfer acts the price and total fields are locked. The caller constructs the dialog and then
 * calls showDialog; the Add/Edit button validates the quantity and passes the state to the
 * presenter.
 */
package com.ixtavex.ypos.terminal.inventory

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.TextInputLayout
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.ui.setEnabledFocusable
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.views.AmountKeypad
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import java.math.BigDecimal

/**
 * At least one of catalogItem and position must be non-null; showDialog refuses to open otherwise.
 */
class AddItemDialog(
    private val fragment: BaseFragment,
    val presenter: InventoryDataSource,
    val catalogItem: InventoryCatalogItem?,
    val position: InventoryActPositionInfo?
) {
    /**
     * Both are assigned only in showDialog, so nothing that touches them may run before it.
     */
    private lateinit var keyboardHolder: AmountKeypad
    private lateinit var dialog: AlertDialog

    private val dialogView = setupDialogView()
    private val descriptionView: TextView = dialogView.findViewById(R.id.description)

    val basePriceInput: EditText? = dialogView.findViewById(R.id.base_price)
    val qtyInput: EditText = dialogView.findViewById(R.id.quantity)
    val totalInput: EditText? = dialogView.findViewById(R.id.total)

    /**
     * Created after dialogView and before the init block, so the starting values are ready before
     * any field is configured.
     */
    val state = initState()

    init {
        // Price and total are disabled and dimmed, which leaves quantity as the only field the
        // user can edit for these act types.
        if (isLockedType()) {
            basePriceInput.setEnabledFocusable(false)?.alpha = 0.5f
            dialogView.findViewById<View>(R.id.base_price_layout)
                .setEnabledFocusable(false)

            totalInput.setEnabledFocusable(false)?.alpha = 0.5f
            dialogView.findViewById<View>(R.id.total_layout)
                .setEnabledFocusable(false)
        }
    }

    private val isEditing: Boolean
        get() = position != null

    /**
     * Incremented by each price lookup so that only the newest response is applied.
     */
    private var priceRequestId = 0

    private fun basePriceOrZero() = position?.basePrice ?: BigDecimal.ZERO

    /**
     * A new item starts at zero price, quantity and total; an edited position starts from its
     * stored values.
     */
    private fun initState() = AmountState(
        basePriceOrZero(),
        position?.qty ?: BigDecimal.ZERO,
        position?.totalPrice ?: BigDecimal.ZERO
    )

    private fun isLockedType() =
        presenter.actType.let { type ->
            type == InventoryActType.WriteOff
                    || type == InventoryActType.Audit
                    || type == InventoryActType.Transfer
        }

    /**
     * Transfer and Audit inflate a layout without price and total fields, which is why
     * basePriceInput and totalInput are nullable; WriteOff keeps the full layout with those fields
     * locked.
     */
    private fun dialogViewResId() =
        if (presenter.actType == InventoryActType.Transfer || presenter.actType == InventoryActType.Audit) {
            R.layout.inventory_d_add_item_qty
        } else {
            R.layout.inventory_d_add_item
        }

    private fun setupDialogView() = LayoutInflater.from(fragment.context)
        .inflate(dialogViewResId(), null, false)

    fun showDialog() {
        if (catalogItem == null && position == null) {
            val exception = PosFailThrowable("Missed arguments item and positions are nulls")
            AppLogger.logException(exception)
            ErrorHandler.createErrorDialog(exception)
            return
        }

        // The catalog value wins even when it is empty, and the position is consulted only when it
        // is null; an empty or null result is shown as "-".
        val sku = (catalogItem?.sku ?: position?.sku).let {
            if (it.isNullOrEmpty()) "-" else it
        }
        val upc = (catalogItem?.upc ?: position?.upc).let {
            if (it.isNullOrEmpty()) "-" else it
        }

        descriptionView.text = "${sku.let { DeviceUtils.getString(R.string.sku) + " $it" }} ${upc.let {
            DeviceUtils.getString(R.string.upc) + " $it"
        }}"


        keyboardHolder = AmountKeypad(
            dialogView.findViewById(R.id.num_pad),
            3
        )
        basePriceInput?.let { keyboardHolder.attachTo(it) }
        totalInput?.let { keyboardHolder.attachTo(it) }
        keyboardHolder.attachTo(qtyInput)
        // On locked types the keypad display follows the quantity field, and on all other types it
        // follows the base price field.
        keyboardHolder.setDisplayProvider { if (isLockedType()) qtyInput else basePriceInput }
        keyboardHolder.setAmountCallback { target, decimal ->
            target as EditText
            decimal as BigDecimal

            when (target) {
                basePriceInput -> {
                    state.basePrice = decimal
                    applyField(InputField.BASE_PRICE)
                }
                // The entered quantity is sent to the lookup before it is stored, and the lookup
                // result arrives asynchronously through applyPriceQty.
                qtyInput -> {
                    loadBasePrice(decimal)
                    state.qty = decimal
                    applyField(InputField.QTY)
                }
                totalInput -> {
                    state.total = decimal
                    applyField(InputField.TOTAL)
                }
            }
        }

        // When a unit of measure is known, its name is appended to the label after a comma.
        dialogView.findViewById<TextInputLayout>(R.id.quantity_text_input_layout).hint =
            DeviceUtils.getString(R.string.quantity).let { s ->
                (catalogItem?.uom ?: position?.uom)?.let { "$s, ${it.name}" } ?: s
            }

        // Calculates the initial total from the starting price and quantity and fills the quantity
        // and total fields. The base price field is filled on the next line because applyField
        // skips it; for example, 2.50 × 4 gives a total of 10.00.
        applyField(InputField.BASE_PRICE)
        basePriceInput?.setText(Formatter.formatAmount(state.basePrice))

        val builder: DialogHelper.DialogBuilder =
            DialogHelper.DialogBuilder(fragment.context)
                .setTitle(position?.titleSafe ?: catalogItem?.name ?: "Unknown")
                .setCustomView(dialogView)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setNegativeButton(
                    R.string.cancel_button_text
                ) { _, _ ->
                    if (catalogItem != null && position != null) presenter.addItemToPosition(catalogItem, position)
                }

        dialog = builder
            .setPositiveButton(
                if (isEditing) R.string.edit else R.string.add
            ) { _, _ -> }
            .setCancelable(false)
            .create()

        // The positive button gets its own listener so that the dialog stays open when validation fails
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                addItem()
            }
        }

        dialog.show()
        // Keeps the system keyboard hidden so input comes through the on-screen keypad.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    private fun loadBasePrice(basePrice: BigDecimal) {
        catalogItem ?: return

        // If quantities 1 and then 12 are typed, the requests get ids 1 and 2, and a late reply to
        // request 1 is discarded.
        val requestId = ++priceRequestId
        presenter.fetchItemParams(basePrice, catalogItem.inventoryItemId)
            .subscribe(
                {
                    if (requestId == priceRequestId) applyPriceQty(it.price!!, basePrice)
                },
                {
                    AppLogger.logException(it)
                }
            )
    }

    private fun applyPriceQty(basePrice: BigDecimal, qty: BigDecimal) {
        // Receiving keeps the price the user entered. Other act types take the fetched price; the
        // position itself changes only when the dialog adds it.
        if (presenter.actType != InventoryActType.Receiving) {
            state.basePrice = basePrice

            // For example, a fetched price of 3.00 with quantity 2 gives a total of 6.00.
            state.total = basePrice.multiply(qty)
            basePriceInput?.setText(Formatter.formatAmount(basePrice))
            totalInput?.setText(Formatter.formatAmount(state.total))
        }

        // Quantity is stored for every act type, including Receiving.
        state.qty = qty
    }

    private fun addItem() {
        // A zero or negative quantity shows a message and leaves the dialog open.
        if (state.qty <= BigDecimal.ZERO) {
            Toaster.show(
                fragment.context,
                R.string.cannot_add_item_with_zero_quantity
            )
            return
        }

        // An item without a position is added as new. Any other case updates the position, which
        // the check in showDialog guarantees is non-null here.
        if (catalogItem != null && position == null) {
            presenter.addItemAsync(catalogItem, state)
        } else {
            presenter.addPositionAsync(position!!, state)
        }

        dialog.dismiss()
    }

    private fun applyField(field: InputField) {
        when (field) {
            InputField.BASE_PRICE -> {
                state.total = state.basePrice.multiply(state.qty)
            }
            InputField.QTY -> {
                state.total = state.basePrice.multiply(state.qty)
            }
            // A quantity of zero or less is first set to 1, and the written quantity field shows
            // that change. The price is the total divided by the quantity, rounded half-down to 2
            // places: 10 / 3 gives 3.33, and 0.05 / 2 gives 0.02.
            InputField.TOTAL -> {
                if (state.qty <= BigDecimal.ZERO) {
                    state.qty = BigDecimal.ONE
                }
                state.basePrice = state.total
                    .divide(state.qty, 2, BigDecimal.ROUND_HALF_DOWN)
            }
        }

        // The field that was just entered is not rewritten, so its text stays as typed; only the
        // other two fields are refreshed.
        if (field !== InputField.BASE_PRICE) {
            basePriceInput?.setText(Formatter.formatAmount(state.basePrice))
        }
        if (field !== InputField.QTY) {
            qtyInput.setText(Formatter.formatThreeDecimals(state.qty))
        }
        if (field !== InputField.TOTAL) {
            totalInput?.setText(Formatter.formatAmount(state.total))
        }
    }

    enum class InputField {
        BASE_PRICE, QTY, TOTAL
    }

    /**
     * A mutable holder shared between the keypad callback, the price lookup and the presenter
     * calls that receive it.
     */
    class AmountState(
        var basePrice: BigDecimal, var qty: BigDecimal, var total: BigDecimal
    )
}
