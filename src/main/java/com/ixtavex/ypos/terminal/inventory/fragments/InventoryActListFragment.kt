/*
 * Shows a list of inventory acts in a RecyclerView fed by InventoryActAdapter. Above the list sits
 * a search panel that shows the adapter's current filter as text, and the screen offers buttons
 * that start a new act of one of four types. Tapping the panel opens InventoryActFilterFragment as
 * a dialog targeted back at this fragment with request code 11. onActivityResult parses the
 * returned JSON filter, hands it to the adapter and refreshes the panel text. Tablets get the act
 * buttons in the activity's bottom panel plus a table header above the list, while phones get an
 * inflated button stub.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.ui.base.BaseFragment
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.getTopMargin
import com.ixtavex.ypos.terminal.common.ui.setTopMargin
import com.ixtavex.ypos.terminal.common.ui.setWidth
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.IntentHelper
import com.ixtavex.ypos.terminal.common.views.refresh.SwipeRefreshController
import com.ixtavex.ypos.terminal.core.models.InventoryAct
import com.ixtavex.ypos.terminal.core.models.InventoryActFilterWrapper
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.inventory.adapter.InventoryActAdapter
import rx.functions.Action1

@SuppressLint("CheckResult")
class InventoryActListFragment : BaseFragment() {

    companion object {
        var logTag: String = "InventoryActListFragment"

        val TAG: String
            get() = logTag

        /**
         * The layout resource travels in the arguments bundle under the "layoutIdArg" key rather
         * than being passed to a constructor.
         */
        fun newInstance(): BaseFragment {
            val fragment = InventoryActListFragment()
            val args = Bundle()
            args.putInt("layoutIdArg", R.layout.inventorylist_f)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Reads the companion's mutable logTag, so reassigning Companion.logTag changes both this
     * value and TAG.
     */
    override val logTag: String get() {
        return Companion.logTag
    }

    /*
     * UI Elements
     */
    lateinit var toolbar: Toolbar
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var recyclerView: RecyclerView
    lateinit var headerViewStub: ViewStub
    lateinit var searchPanel: CardView
    lateinit var searchPanelText: TextView

    private lateinit var adapter: InventoryActAdapter

    override fun onViewBind(view: View) {
        toolbar = findView(R.id.app_toolbar)
        swipeRefresh = findView(R.id.active_swipe_refresh)
        recyclerView = findView(R.id.active_rv)
        headerViewStub = findView(R.id.header_view_stub)
        searchPanel = findView(R.id.search_panel)
        // The dialog is seeded from loadFilter, not from the adapter's live filter; request code
        // 11 must match the branch in onActivityResult.
        searchPanel.setOnClickListener {
            val filterFragment = InventoryActFilterFragment.newInstance(loadFilter())
            filterFragment.setTargetFragment(this@InventoryActListFragment, 11)
            // fragmentManager!! throws if the click arrives while the fragment is detached.
            filterFragment.show(fragmentManager!!, filterFragment.logTag)
        }
        searchPanelText = findView(R.id.search_panel_text)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getBaseNavActivity().setToolbar(toolbar)
        getBaseNavActivity().setTitle("")

        adapter = InventoryActAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(true)

        val swipeController = SwipeRefreshController(swipeRefresh)
        // The adapter receives the swipe controller so it can drive the refresh indicator itself.
        adapter.setSwipeRefresh(swipeController)
        swipeController.setProgressOffset(0)
        swipeController.setColorSchemeResources(android.R.color.holo_red_dark,
                R.color.colorAccent,
                R.color.accent,
                R.color.text_secondary)

        // Tablet layout: it fixes the search panel width, puts the act buttons in the bottom panel
        // and shows a column header over the list.
        if (DeviceUtils.isTablet()) {
            searchPanel.setWidth(dpToPx(360))

            val actionButtonsPanelWidth = dpToPx(120)
            // Each option's Action1 ignores the DialogInterface it gets and only starts a new act
            // of its type; these are the same four types the phone buttons use.
            getBaseActivity().addBottomPanelItems(listOf(
                    DialogOptions(
                            getString(R.string.act_type_receiving),
                            null,
                            0,
                            Action1<DialogInterface> { startActType(InventoryActType.Receiving) }
                    ),
                    DialogOptions(
                            getString(R.string.act_type_write_off),
                            null,
                            0,
                            Action1<DialogInterface> { startActType(InventoryActType.WriteOff) }
                    ),
                    DialogOptions(
                            getString(R.string.act_type_audit),
                            null,
                            0,
                            Action1<DialogInterface> { startActType(InventoryActType.Audit) }
                    ),
                    DialogOptions(
                            getString(R.string.act_type_transfer),
                            null,
                            0,
                            Action1<DialogInterface> { startActType(InventoryActType.Transfer) }
                    )
            ), 0, actionButtonsPanelWidth, actionButtonsPanelWidth)

            // Inflating the stub adds the table header, so the list below has to be pushed down by
            // the header's height.
            headerViewStub.inflate()

            // The header height is added to whatever margin the layout already sets; for example,
            // 56 px plus a 40 px header gives 96 px. The toolbar shadow gets the same margin so it
            // sits under the header.
            val swipeRefreshTopMargin = swipeRefresh.getTopMargin() + resources.getDimensionPixelSize(R.dimen.tablet_table_header_height)
            swipeRefresh.setTopMargin(swipeRefreshTopMargin)
            view.findViewById<View>(R.id.toolbar_shadow).setTopMargin(swipeRefreshTopMargin)
        }
        else {
            /*
             * Action Buttons
             */
            val actionButtonsPanel = view.findViewById<ViewStub>(R.id.action_buttons_stub).inflate()
                    .apply {
                        // Phone layout: each inflated button maps to one act type, the same four
                        // as the tablet panel.
                        findViewById<View>(R.id.receiving).setOnClickListener {
                            startActType(InventoryActType.Receiving)
                        }
                        findViewById<View>(R.id.write_off).setOnClickListener {
                            startActType(InventoryActType.WriteOff)
                        }
                        findViewById<View>(R.id.audit).setOnClickListener {
                            startActType(InventoryActType.Audit)
                        }
                        findViewById<View>(R.id.transfer).setOnClickListener {
                            startActType(InventoryActType.Transfer)
                        }
                    }
        }

        // This must run after the adapter is created, because the text is read from the adapter's
        // filter.
        refreshSearchText()
    }

    private fun refreshSearchText() {
        // The text is derived from the adapter's current filter, so it has to be called again
        // after every setFilter.
        searchPanelText.text = adapter.filter.getAsString(getBaseActivity())
    }

    private fun startActType(type: InventoryActType) {
        // A new act passes no existing act and only the type; openAct passes the act and a null
        // type instead.
        IntentHelper.startInventoryAct(getBaseActivity(), null, type)
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to this screen can trigger another page load if the
        // adapter decides one is needed.
        adapter.loadMoreIfNeeded()
    }

    fun openAct(act: InventoryAct){
        IntentHelper.startInventoryAct(getBaseActivity(), act, null)
    }

    fun loadFilter(): InventoryActFilterWrapper{
        return InventoryActFilterWrapper.loadOrNew()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode){
            11 -> {
                // data!! and the !! on fromJson throw if the extra is missing or cannot be parsed.
                // constructFilter runs on the wrapper before it reaches the adapter.
                adapter.setFilter(InventoryActFilterWrapper.fromJson(data!!.getStringExtra("extra_search_filter"))!!.also { it.constructFilter() })

                refreshSearchText()
            }
        }
    }

}
