/*
 * Builds a new form each time the returned Single is subscribed. OK turns the fields into a
 * creation request and sends it through the session's inventory service; once that call succeeds,
 * the Single emits the item converted from the request itself, not from the service's reply. The
 * call's subscription goes to the fragment through addSub.
 */
package com.ixtavex.ypos.terminal.inventory

import android.text.InputType
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.auth.PosAccount
import com.ixtavex.ypos.terminal.core.inventory.ApiCallback
import com.ixtavex.ypos.terminal.core.models.CreateInventoryItemRequest
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import com.ixtavex.ypos.terminal.core.models.InventoryItemCreationInfo
import com.ixtavex.ypos.terminal.core.models.menu.wcf.MenuItemType
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import java.math.BigDecimal
import java.util.UUID
import rx.Single

/**
 * Creates a catalog item for a barcode the catalog lacks: asks its name, category and price,
 * creates it on the inventory service and emits it. Cancel emits an error.
 */
class AddInventoryItemDialog(
    private val fragment: BaseFragment,
    private val barcode: String?,
    private val info: InventoryItemCreationInfo?
) {

    fun createItem(): Single<InventoryCatalogItem> = Single.create { subscriber ->
        val context = fragment.requireContext()
        // With no creation info the spinner is empty, so selectedItemPosition is -1 and getOrNull
        // leaves the category null.
        val categories = info?.inventoryCategories ?: emptyList()
        val name = EditText(context).apply { setHint(R.string.name) }
        val price = EditText(context).apply {
            setHint(R.string.price)
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        val category = Spinner(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, categories.map { it.title })
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(price)
            addView(category)
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(barcode ?: "")
            .setView(root)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val request = CreateInventoryItemRequest().apply {
                    this.name = name.text.toString()
                    // The id is new on each OK, and the emitted item carries it because it is
                    // built from this request.
                    inventoryItemId = UUID.randomUUID().toString()
                    inventoryCategoryId = categories.getOrNull(category.selectedItemPosition)?.id
                    // "12.50" gives 12.50, while an empty field or text such as "." that does not
                    // parse gives zero.
                    basePrice = price.text.toString().toBigDecimalOrNull() ?: BigDecimal.ZERO
                    uom = info?.uomSettings?.defaultt
                    // The barcode is stored as the UPC, which is what the act editor compares
                    // scanned codes against.
                    upc = barcode
                    inventoryItemType = MenuItemType.COMMON
                }
                fragment.addSub(ApiCallback.observe { PosAccount.getSession().serviceModule.service.createInventoryItem(request) }
                    .subscribe({ subscriber.onSuccess(request.toInventoryItem()) }, { subscriber.onError(it) }))
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> subscriber.onError(IllegalStateException("cancelled")) }
            .setOnCancelListener { subscriber.onError(IllegalStateException("cancelled")) }
            .create()
        fragment.processDialog(dialog)
        // Back or an outside tap reaches the cancel listener, and the negative button fails the
        // Single as well.
        dialog.show()
    }
}
