/*
 * Shows the inventory catalog categories for the current inventory presenter in a grid.
 * UiStateController switches the screen between loading, content, error and empty views.
 * Categories come from inventoryPresenter.loadCategories(false), and the results are held back
 * until at least 300 ms after loading began. Three NotificationCenter events trigger a reload:
 * presenter ready (only when the adapter is empty), act info changed (only for write-off acts
 * whose location differs from the last load), and catalog updated (always).
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.ui.ViewUtils
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.AppSettings
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ThreadUtils
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItemsCategory

import com.ixtavex.ypos.terminal.inventory.adapter.CategoryAdapter

@SuppressLint("CheckResult")
class InventoryCategoriesFragment : InventoryItemsBaseFragment(), NotificationCenter.NotificationObserver {

    companion object {
        private var logTag: String = "InventoryCategoriesFragment"
        /**
         * Minimum time the loading view stays up before results replace it.
         */
        private const val refreshDelayMs = 300L

        val TAG: String
            get() = logTag

        fun newInstance(): BaseFragment {
            val fragment = InventoryCategoriesFragment()
            val args = Bundle()
            args.putInt("layoutIdArg", R.layout.restaurants_f_menu_categories)
            fragment.arguments = args
            return fragment
        }
    }

    override val logTag: String get() {
        return Companion.logTag
    }

    private lateinit var loadingState: UiStateController
    private lateinit var storeNameView: TextView
    private lateinit var storeIconView: ImageView
    private lateinit var errorLabel: TextView

    var adapter: CategoryAdapter? = null
    private lateinit var categoriesList: RecyclerView

    /**
     * The location id that belongs to the last successful load; act-info notifications compare
     * against it to decide whether to reload.
     */
    private var selectedLocationId: String? = null

    override fun onViewBind(view: View) {
        storeNameView = findView(R.id.storeName)
        storeIconView = findView(R.id.storeIcon)
        errorLabel = findView(R.id.error_label)

        onClick(R.id.try_again_button, View.OnClickListener { reload() })
        // The cast throws ClassCastException if the parent fragment is not an
        // InventoryActFragment.
        onClick(R.id.cart_button, View.OnClickListener { (parentFragment as InventoryActFragment).toggleCartPane(false) })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar?.setTitle(R.string.categories)

        loadingState = UiStateController.Builder().loading(view.findViewById(R.id.loading_ui))
                .content(view.findViewById(R.id.content_ui))
                .error(view.findViewById(R.id.error_ui))
                .empty(view.findViewById(R.id.empty_ui))
                .fadeIn(R.anim.new_fade_in)
                .fadeOut(R.anim.new_fade_out)
                .build()

        categoriesList = view.findViewById(R.id.restaurantMenuCategoriesList)
        categoriesList.setHasFixedSize(true)

        val itemAnimator = DefaultItemAnimator()
        categoriesList.itemAnimator = itemAnimator

        ViewUtils.setupRecyclerView(categoriesList)

        // On tablets the grid scrolls horizontally, so the configured count sets rows; phones get
        // a vertical grid with two columns.
        if (DeviceUtils.isTablet()){
            val columnCount = AppSettings.getTabletMenuCategoriesRowCount()
            categoriesList.layoutManager = GridLayoutManager(activity, columnCount, GridLayoutManager.HORIZONTAL, false)
        }
        else categoriesList.layoutManager = GridLayoutManager(activity, 2)

        adapter = CategoryAdapter(this)
        categoriesList.adapter = adapter

        loadCategories()
        setupDefaults()

        // Registration happens after the first loadCategories call, so events sent before this
        // point do not trigger a reload here.
        observe(this, NotificationCenter.inventoryPresenterReady,
                NotificationCenter.inventoryActInfoChanged,
                NotificationCenter.inventoryCatalogUpdated)
    }

    private fun loadCategories() {
        loadingState.showLoading()

        // The location is captured before the request starts, so the id stored on success matches
        // the data that was requested even if act info changes mid-load.
        val selectedLocationId = inventoryPresenter.actInfo?.inventoryLocationId

        addSub(inventoryPresenter
                .loadCategories(false)
                .subscribe({ onCategoriesLoaded(it, selectedLocationId) }, { onLoadError(it) })
        )
    }

    private fun onCategoriesLoaded(list: List<InventoryCatalogItemsCategory>, locationId: String?) {
        selectedLocationId = locationId

        val showResults: () -> Unit = {
            loadingState.showContent()
            adapter!!.setCategories(list)
        }

        // For example, if loading started at 1000 ms and results arrive at 1120 ms, the difference
        // is 120, so display is posted after 180 ms; at 1450 ms they show at once.
        val endTime = SystemClock.elapsedRealtime()
        val timeDiff = endTime - loadingState.loadingStartTime
        if (timeDiff < refreshDelayMs) {
            ThreadUtils.postDelayed(Runnable { showResults() }, (refreshDelayMs - timeDiff).toLong())
        } else {
            showResults()
        }
    }

    private fun onLoadError(e: Throwable) {
        loadingState.showError()
        // PosFail turns any throwable into displayable text for the error view.
        errorLabel.text = PosFail.fromThrowable(e).getErrorDescription(activity).displayText
        AppLogger.logException(e)
    }

    fun reload() {
        loadCategories()
    }

    fun refreshItems() {
        // This only refreshes the selection state of the current categories and does not reload
        // them.
        adapter?.refreshSelection()
    }

    override fun didReceivedNotification(id: Int, vararg args: Any?) {
        super.didReceivedNotification(id, *args)

        // The identity check on args[0] ignores events from other presenter instances.
        if (id == NotificationCenter.inventoryPresenterReady && args[0] === inventoryPresenter) {
            if (adapter!!.isEmpty()) {
                loadCategories()
            }
        }
        else if (id == NotificationCenter.inventoryActInfoChanged && args[0] === inventoryPresenter){
            // Only write-off acts reload when the location changes, and only when it differs from
            // the location of the last load.
            if (inventoryPresenter.actType == InventoryActType.WriteOff) {
                if (inventoryPresenter.actInfo?.inventoryLocationId != selectedLocationId) {
                    loadCategories()
                }
            }
        }
        else if (id == NotificationCenter.inventoryCatalogUpdated){
            loadCategories()
        }
    }

    private fun setupDefaults() {
    }

}
