/*
 * Builds and shows a full-screen dialog for editing an Elo client's settings, grouped under
 * global, printer and cash drawer headers as table cells in a RecyclerView. Switch cells write
 * through applySettings as soon as they are toggled. The two numeric cells open a text dialog
 * whose input is parsed and range-checked before being applied. The adapter exists only once the
 * dialog is showing, so reloadItems depends on show having run first. Each accepted numeric edit
 * rebuilds every cell from the current settings.
 */
package com.taldetra.terminal.hardware.elo

import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

class EloSettingsDialogShower(val cntx: BaseActivity, val eloClient: EloClient) {
	private val disposables = ObserversManager()
	private val subHelper = SubscriptionGuard()
	private val stage = OperationStage()
	/**
	 * Assigned in the show listener, so calling reloadItems before the dialog appears throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var adapter: TableCellAdapter

	fun show() {
		val recyclerView = RecyclerView(cntx).apply {
			layoutManager = LinearLayoutManager(cntx)
		}
		val frameLayout = PosAlertFrameLayout(cntx)
		frameLayout.addView(recyclerView)
		val dialog: AlertDialog = DialogHelper.DialogBuilder(cntx)
			.setTitleResId(R.string.elo_settings)
			.setCustomView(frameLayout)
			.setWidth(FrameLayout.LayoutParams.MATCH_PARENT)
			.setHeight(FrameLayout.LayoutParams.MATCH_PARENT)
			.setNegativeButton(R.string.close) { _, _ -> }
			.create()
		// The adapter is created and filled only when the dialog becomes visible, so the first
		// reloadItems always finds it set.
		dialog.setOnShowListener {
			adapter = TableCellAdapter()
			recyclerView.adapter = adapter
			reloadItems()
		}
		// Runs on every dismissal, whether by the Close button or otherwise, releasing whatever
		// these helpers hold.
		dialog.setOnDismissListener {
			disposables.unregisterAll()
			subHelper.unsubscribe()
		}
		dialog.show()
	}

	fun reloadItems() {
		val items = ArrayList<TableCell>()
		items.add(TableCell(CellType.HEADER, DeviceUtils.getString(R.string.global)))
		// Switch cells get a change callback plus a getter, so the shown state is read from
		// eloClient.settings rather than kept in the cell.
		items.add(TableCell.switchCell(DeviceUtils.getString(R.string.keep_connection), { _, checked ->
			eloClient.applySettings { keepConnection = checked }
		}, { eloClient.settings.keepConnection }))
		items.add(TableCell(CellType.SECTION_DIVIDER))

		items.add(TableCell(CellType.HEADER, DeviceUtils.getString(R.string.printer)))
		// The subtitle lambda formats the stored value, for example a lineLength of 42 shows "42"
		// followed by the characters string.
		items.add(TableCell(CellType.SIMPLE_SUBTITLE, DeviceUtils.getString(R.string.line_length), {
			"${eloClient.settings.lineLength} ${DeviceUtils.getString(R.string.characters)}"
		}, {
			EditTextDialogShower(cntx, cntx.activeFragment, true, object : EditTextDialogDelegate() {
				override fun getInitialText(): String = eloClient.settings.lineLength.toString()
				override fun onFinish(result: String) {
					try {
						// toInt throws NumberFormatException on empty or non-numeric text, which
						// reaches the same catch and error dialog as a range failure.
						val chars = result.toInt()
						// Accepted range is 28 to 200 inclusive: 28 and 200 pass, while 27 or 201
						// throw before anything is saved.
						if (chars < 28 || chars > 200) {
							throw PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_LINE_LENGTH))
						}
						eloClient.applySettings { lineLength = chars }
						// The list is rebuilt so the subtitle shows the new value. Switch toggles
						// skip this because the switch already shows its own state.
						reloadItems()
					} catch (e: Exception) {
						AppLogger.logException(e)
						ErrorHandler.createErrorDialog(e)
					}
				}

				override fun getTitle(): String = DeviceUtils.getString(R.string.line_length)
				override fun numbersOnly(): Boolean = true
				override fun allowDecimalNumbers(): Boolean = false
				override fun selectInitialText(): Boolean = true
			}).show()
		}))
		items.add(TableCell(CellType.CELL_DIVIDER))
		items.add(TableCell(CellType.SIMPLE_SUBTITLE, DeviceUtils.getString(R.string.empty_lines_at_bottom), {
			"${eloClient.settings.emptyLinesAtEnd} ${DeviceUtils.getString(R.string.lines)}"
		}, {
			EditTextDialogShower(cntx, cntx.activeFragment, true, object : EditTextDialogDelegate() {
				override fun getInitialText(): String = "${eloClient.settings.emptyLinesAtEnd}"
				override fun onFinish(result: String) {
					try {
						val lines = result.toInt()
						// Accepted range is 0 to 30 inclusive, so 31 or -1 throw and leave the
						// setting unchanged.
						if (lines > 30 || lines < 0) throw PosFailThrowable(PosFail.fromType(PosFailType.INVALID_EMPTY_LINES_AT_END))
						eloClient.applySettings { emptyLinesAtEnd = lines }
						reloadItems()
					} catch (e: Exception) {
						AppLogger.logException(e)
						ErrorHandler.createErrorDialog(e)
					}
				}

				override fun getTitle(): String = DeviceUtils.getString(R.string.empty_lines_at_bottom)
				override fun numbersOnly(): Boolean = true
				override fun allowDecimalNumbers(): Boolean = false
				override fun selectInitialText(): Boolean = true
			}).show()
		}))
		items.add(TableCell(CellType.CELL_DIVIDER))
		items.add(TableCell.switchCell(DeviceUtils.getString(R.string.cut_paper), { _, checked ->
			eloClient.applySettings { cutPaper = checked }
		}, { eloClient.settings.cutPaper }))

		items.add(TableCell(CellType.SECTION_DIVIDER))
		items.add(TableCell(CellType.HEADER, DeviceUtils.getString(R.string.cash_drawer)))
		// Reuses the keep-connection label but writes the separate keepConnectionCashDrawer field.
		items.add(TableCell.switchCell(DeviceUtils.getString(R.string.keep_connection), { _, checked ->
			eloClient.applySettings { keepConnectionCashDrawer = checked }
		}, { eloClient.settings.keepConnectionCashDrawer }))

		// Replaces the adapter's whole cell list on each call rather than patching single rows.
		adapter.setCells(items)
	}
}
