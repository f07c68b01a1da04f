/*
 * Shows a full-screen settings dialog for the caller-ID device, with a list of cells. One cell
 * shows the connection state and reconnects when tapped, a switch saves the periodic-reconnect
 * option, and a third cell opens the collected log lines. The list is built only after the dialog
 * is shown, because the adapter is created in the show listener.
 */
package com.ixtavex.ypos.terminal.hardware.cideasy

import android.text.TextUtils
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

class CidEasyCallerIdConfigurationDialogShower(val cidEasyCallerId: CidEasyCallerId, val context: BaseActivity) {

    /**
     * The dialog is built on the application's current activity, and the constructor's context is
     * used only for the logs dialog.
     */
    private val cntx: BaseActivity = Application.getInstance().currentActivity

    /**
     * Set in the show listener, so reloadItems must not run before the dialog is shown.
     */
    private lateinit var adapter: TableCellAdapter;

    fun show() {
        val rv = RecyclerView(cntx)
        rv.layoutManager = LinearLayoutManager(cntx)
        val builder = DialogHelper.DialogBuilder(cntx)
                .setTitleResId(R.string.cid_easy_settings)
        val layout = PosAlertFrameLayout(cntx)
        layout.addView(rv)
        val dialog = builder
                .setCustomView(layout)
                .setWidth(MATCH_PARENT)
                .setHeight(MATCH_PARENT)
                .setNegativeButton(R.string.close) { _, _ -> }
                .create()
        dialog.setOnShowListener {
            adapter = TableCellAdapter()
            rv.adapter = adapter
            reloadItems()
        }
        dialog.show()
    }

    private fun reloadItems() {
        val list = ArrayList<TableCell>()
        list.add(TableCell(CellType.CELL_DIVIDER))
        list.add(
                TableCell.simpleSubtitleCell(
                        DeviceUtils.getString(R.string.reconnect),
                        { if (cidEasyCallerId.isConnected) DeviceUtils.getString(R.string.connected) else DeviceUtils.getString(R.string.disconnected) },
                        { cidEasyCallerId.reconnect() }))
        list.add(TableCell.dividerCell())
        list.add(
                TableCell.switchCell(
                        DeviceUtils.getString(R.string.do_periodic_reconnects),
                        { _, value ->
                            cidEasyCallerId.settings.doPeriodicReconnects = value
                            // Each toggle is saved at once; the reconnect timer reads the same
                            // settings object the next time it fires.
                            cidEasyCallerId.settings.save()
                        },
                        {
                            cidEasyCallerId.settings.doPeriodicReconnects
                        }))
        list.add(TableCell(CellType.SECTION_DIVIDER))
        list.add(
                TableCell.simpleCell(
                        DeviceUtils.getString(R.string.open_logs),
                        {
                            // Shows the stored log lines, one per line, oldest first in the
                            // queue's order.
                            AlertDialogHelper.showInfoDialog(context, TextUtils.join("\n", cidEasyCallerId.logLines))
                        }
                )
        )
        adapter.setCells(list)
    }
}
