/*
 * Shows an inventory act's cart inside a parent InventoryActFragment. It builds an
 * InventoryItemsView, wires its list adapter and buttons to the parent's InventoryDataSource
 * presenter, and redraws the title, total and info text from that presenter's act data. Loading
 * state follows NotificationCenter act-loading notifications, and actUpdated triggers a redraw;
 * both are ignored unless their first argument is this presenter. onCreateView must run first
 * because it sets presenter and cartView, and onDestroyView clears cartView again. Audit and
 * Transfer acts drop some controls, and the public setCatalogItems rebuilds the act's positions
 * from a catalog list.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.misc.Selectable
import com.ixtavex.ypos.terminal.common.misc.SelectionHelper
import com.ixtavex.ypos.terminal.common.ui.hide
import com.ixtavex.ypos.terminal.common.ui.setVisible
import com.ixtavex.ypos.terminal.common.util.CollectionUtils
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.bindNotifications
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ViewResources
import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import com.ixtavex.ypos.terminal.core.models.getActEntityName
import com.ixtavex.ypos.terminal.core.models.getLocName
import com.ixtavex.ypos.terminal.inventory.InventoryDataSource
import com.ixtavex.ypos.terminal.inventory.adapter.InventoryPositionAdapter
import com.ixtavex.ypos.terminal.inventory.view.InventoryItemsView
import com.ixtavex.ypos.terminal.order.ScanCodeDialogShower
import java.math.BigDecimal

class ActCartFragment : BaseFragment() {
    private var cartView: InventoryItemsView? = null

    /**
     * Wraps cartView.infoCell and is only set in onViewCreated, so bindInfoText or refreshViews
     * before that throws on the uninitialised lateinit.
     */
    private lateinit var infoHolder: SelectionHelper
    lateinit var presenter: InventoryDataSource
    private lateinit var adapter: InventoryPositionAdapter
    private var headerAction: ImageView? = null

    override val logTag: String
        get() = "ActCartFragment"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Requires the parent to be an InventoryActFragment; any other parent throws ClassCastException
        // here.
        this.presenter = (parentFragment as InventoryActFragment).presenter

        val context = container!!.context
        val showTotals = presenter.actType === InventoryActType.Audit
        this.cartView = InventoryItemsView(context, showTotals)
        return cartView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null here means onCreateView did not build the view, so failing fast stops every later
        // binding from running against nothing.
        val cartView = this.cartView ?: throw RuntimeException("RealView InventoryItemsView not inflated")
        cartView.setPadding(0, 0, 0, 0)
        cartView.toolbar?.let {
            getBaseNavActivity().setupToolbar(it)
        }

        //------------------------------------------------------------------------------------------

        this.infoHolder = SelectionHelper(cartView.infoCell, falseCondition)
        // falseCondition makes the info cell never selectable; its button resets the presenter
        // through reloadAct.
        this.infoHolder.apply {
            icon.setBackgroundResource(0) // make background transparent
            icon.setImageDrawable(ViewResources.getTintedDrawable(R.drawable.ic_info_24, R.color.black))
            title.setText(R.string.information)
            details.maxLines = 6
            button.setOnClickListener { reloadAct() }
        }

        //------------------------------------------------------------------------------------------

        val uiState = presenter.uiState
        cartView.uiStateController.setState(uiState)
        // When the stored state equals 1, the presenter's lastError is also shown, because no
        // failure notification will arrive for an error that happened earlier.
        if (uiState == 1)
            cartView.showError(presenter.lastError)

        val statefulView = cartView.uiStateController
        // The handler returns true only for this presenter's notifications, so other acts' loading
        // events leave the state untouched; on failure args[1] is cast to Throwable and shown.
        statefulView.bindNotifications(observersManager,
            NotificationCenter.actLoadingStarted, NotificationCenter.actLoadingFinished, NotificationCenter.actLoadingFailed
        ) { _, args, failed ->
            val objects = args[0]
            if (objects == presenter) {
                if (failed)
                    this.cartView?.showError(args[1] as Throwable)
                true
            } else
                false
        }

        observe({ _, args ->
            val objects = args[0]
            if (objects == presenter)
                refreshViews()
        }, NotificationCenter.actUpdated)

        //------------------------------------------------------------------------------------------

        cartView.errorTryAgainButton.setOnClickListener { presenter.dismiss() }

        adapter = InventoryPositionAdapter(this, presenter)
        cartView.recyclerView.adapter = adapter

        //------------------------------------------------------------------------------------------

        cartView.saveAndApplyButton?.setOnClickListener { presenter.loadCatalog(true, null) }
        // Save-and-apply passes true to loadCatalog and plain save passes false; both pass null as
        // the second argument.
        cartView.saveButton?.setOnClickListener { presenter.loadCatalog(false, null) }

        cartView.barcodeReadFab.setOnClickListener { startBarcodeLookup() }

        // Only on wide layouts with an act that is not open yet: non-Audit acts get a categories
        // button, Audit acts a catalog filter button; headerAction is kept so refreshViews can
        // hide it later.
        if (DeviceUtils.isWideLayout()) {
            if (!presenter.isActOpen) {
                if (presenter.actType !== InventoryActType.Audit)
                    headerAction = cartView.addToolbarButton(R.drawable.ic_inventory_24) { (parentFragment as InventoryActFragment).showCategories() }
                else
                    headerAction = cartView.addToolbarButton(R.drawable.ic_filter) { (parentFragment as InventoryActFragment).showCatalog(presenter.catalog) }
            }
        }

        // Audit acts lose totals, save-and-apply and the barcode button; Transfer acts lose only
        // the barcode button.
        if (presenter.actType === InventoryActType.Audit) {
            cartView.hideTotals()
            cartView.removeSaveAndApplyButton()
        }
        if (presenter.actType === InventoryActType.Audit)
            cartView.removeBarcodeFab()
        else if (presenter.actType === InventoryActType.Transfer)
            cartView.removeBarcodeFab()

        refreshViews()
    }

    private fun startBarcodeLookup() {
        // Each scanned code goes to presenter.removeItem, and the result is mapped to false for
        // the dialog; the presenter's update stream drives the dialog's refresh.
        val dialogShower = ScanCodeDialogShower(this, false) { code -> presenter.removeItem(code).map { _ -> false } }
        dialogShower.refreshSignal = presenter.observeUpdates()
        dialogShower.start()
    }

    private fun reloadAct() {
        presenter.reset()
    }

    /**
     * Replaces the act's positions with one per catalog item, so positions for items not in the
     * catalog are dropped. Quantity comes from the last existing position with the same
     * inventoryId, because the inner loop never breaks, and is zero otherwise. Price always comes
     * from basePrice. Example: catalog [A, B] with an existing A at qty 3 gives A qty 3 and B qty
     * 0. A null or empty list changes nothing; a null element or a null actInfo throws.
     */
    fun setCatalogItems(catalog: List<InventoryCatalogItem?>?) {
        if (catalog == null || CollectionUtils.isEmpty(catalog)) return

        val positions: MutableList<InventoryActPositionInfo> = ArrayList()
        for (catalogItem in catalog) {
            var sourcePosition: InventoryActPositionInfo? = null
            for (p in presenter.actInfo?.positions ?: emptyList()) {
                if (p.inventoryId == catalogItem?.inventoryItemId)
                    sourcePosition = p
            }

            val qty = sourcePosition?.getQtySafe() ?: BigDecimal.ZERO
            val price = catalogItem!!.basePrice

            val position = InventoryActPositionInfo(catalogItem, qty, price)
            positions += position
        }

        // Positions are ordered by title before the adapter redraws them.
        if (positions.size > 1)
            positions.sortWith(compareBy<InventoryActPositionInfo> { it.title })

        val act = presenter.actInfo!!
        act.positions = positions

        adapter.refreshItems()
    }

    /**
     * Once the act is open, the toolbar buttons are cleared and the header action hidden; the
     * barcode button is visible only while the act is not open. cartView!! requires the view to
     * exist.
     */
    private fun refreshViews() {
        bindActNumber()
        bindTotalAmount()
        bindInfoText()

        val isActOpen = presenter.isActOpen
        if (isActOpen) {
            cartView!!.apply {
                clearButtons()
                hide(headerAction)
            }
        }
        setVisible(cartView!!.barcodeReadFab, !isActOpen)
    }

    /**
     * Builds a comma-joined line from the creation date, act number, waybill number if it is
     * non-empty, vendor, location, new location and write-off reason, skipping any entry that
     * cannot be resolved. With no act the text is empty.
     */
    private fun bindInfoText() {
        val act = presenter.act
        val info = presenter.actInfo
        val creationInfo = presenter.actCreationInfo

        val detailsValue = infoHolder.details
        val detailsList = mutableListOf<String>()

        if (act == null)
            detailsValue.text = ""
        else {
            act.created?.run {
                detailsList += Formatter.formatDateTime(this, true, false, false)
            }
            detailsList += act.numberSafe

            info?.wayBillNumber?.let { if (it.isNotEmpty()) detailsList += it }

            var vendor = act.vendorName
            if (vendor == null)
                // When the act carries no vendor name, the info's vendor id is resolved against
                // the creation info's vendor list; any missing link leaves vendor null.
                vendor = info?.run { inventoryVendorId?.run { getActEntityName(creationInfo?.inventoryVendors) } }
            vendor?.run {
                detailsList += this
            }

            info?.run {
                // Both location ids are looked up in the same inventoryLocations list, so an act
                // with both contributes two names in that order.
                info.inventoryLocationId?.run {
                    getActEntityName(creationInfo?.inventoryLocations)?.run {
                        detailsList += this
                    }
                }
                info.inventoryNewLocationId?.run {
                    getActEntityName(creationInfo?.inventoryLocations)?.run {
                        detailsList += this
                    }
                }
                info.inventoryWriteOffReasonId?.run {
                    getActEntityName(creationInfo?.writeOffReasons)?.run {
                        detailsList += this
                    }
                }
            }

            detailsValue.text = TextUtils.join(", ", detailsList)
        }
    }

    private fun bindTotalAmount() {
        val act = presenter.act

        // With no act the total shows as zero rather than blank.
        val amount = act?.amount ?: BigDecimal.ZERO
        cartView!!.totalAmountLabel.text = Formatter.formatAmount(amount)
    }

    private fun bindActNumber() {
        val act = presenter.act
        // With no act, only the localized act type is shown; otherwise the template combines the
        // type name with the act number.
        val name =
            if (act == null) presenter.actType.getLocName()
            else getString(R.string.inventory_act_number_template, act.type.getLocName(), act.numberSafe)

        // Tablets show the name in a separate label, and other devices show it as the toolbar
        // title.
        if (DeviceUtils.isTablet()) {
            cartView?.actNumberLabel?.text = name
        } else {
            cartView?.toolbar?.title = name
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the reference lets the view be collected; later callbacks use safe calls,
        // except refreshViews and bindTotalAmount, which would throw.
        cartView = null
    }

    //==================================================================================================================================================================================================

    object falseCondition : Selectable {
        /**
         * Always returns false, so the SelectionHelper built with it treats the info cell as not
         * selectable.
         */
        override fun isSelectable(): Boolean = false
    }

    companion object {
        /**
         * Takes no arguments because everything comes from the parent fragment's presenter in
         * onCreateView.
         */
        fun newInstance(): BaseFragment = ActCartFragment()
    }

}
