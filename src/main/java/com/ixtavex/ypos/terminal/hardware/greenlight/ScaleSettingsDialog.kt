/*
 * Shows a full-screen dialog that lists the Greenlight pin pad's host, port and receipt-printing
 * settings as table cells, and writes each edit straight through pinPad.withSettings. buildItems
 * rebuilds the cell list after each host or port edit, and again when a REFRESH_SETTINGS
 * notification arrives while the dialog is showing. The adapter is created only once the dialog is
 * shown, so buildItems must not run before the show listener. Dismissing the dialog drops the
 * notification observers and the subscription guard.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.misc.OperationStage
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.ui.isNotSet
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.NotificationCenter
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.errors.PosFailType
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

/**
 * pinPad supplies and stores the settings, and context hosts the text-entry dialogs opened from
 * the cells.
 */
class ScaleSettingsDialog(
	val pinPad: GreenlightPinPad,
	val context: BaseActivity
) {
	private val activity: BaseActivity = Application.getInstance().currentActivity
	/**
	 * Assigned in the show listener and used by buildItems, so calling buildItems before the
	 * dialog is shown would throw an uninitialized-property exception.
	 */
	private lateinit var adapter: TableCellAdapter
	private val notifier = ObserversManager()
	private val stateHolder = SubscriptionGuard()
	private val dialogState = OperationStage()

	fun show() {
		val recyclerView = RecyclerView(activity)
		recyclerView.layoutManager = LinearLayoutManager(activity)
		val builder = DialogHelper.DialogBuilder(activity)
			.setTitleResId(R.string.greenlight_settings)

		val layout = PosAlertFrameLayout(activity)
		layout.addView(recyclerView)
		val dialog = builder
			.setCustomView(layout)
			.setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
			.setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
			.setNegativeButton(
				R.string.close
			) { _: DialogInterface?, _: Int -> }
			.create()
		dialog.setOnShowListener {
			adapter = TableCellAdapter()
			recyclerView.adapter = adapter


		buildItems()
		// If the notification arrives after the dialog has closed, the observer removes itself and
		// every other observer in notifier instead of rebuilding.
		notifier.register(NotificationCenter.NotificationObserver { _: Int, _: Array<Any> ->
			if (dialog.isShowing) {
				buildItems()
			} else {
				notifier.unregisterAll()
			}
		}, NotificationCenter.REFRESH_SETTINGS)
		}

		// Dismissal is the cleanup path, and it also covers the Close button, whose handler is
		// empty.
		dialog.setOnDismissListener {
			notifier.unregisterAll()
			stateHolder.unsubscribe()
		}
		dialog.show()
	}

	/**
	 * Replaces the whole cell list each time; the subtitle lambdas read pinPad.settings when they
	 * are called, so the labels reflect the latest values.
	 */
	private fun buildItems() {
		val list = ArrayList<TableCell>()
		list.add(TableCell.simpleSubtitleCell(DeviceUtils.getString(R.string.ip_hostname), {
			val host = pinPad.settings.host
			if (host.isNullOrBlank()) DeviceUtils.getString(R.string.not_selected) else host },
			{ EditTextDialogShower(
				context,
				context.currentFragment, false,
				object : EditTextDialogDelegate() {
					override fun getTitle(): String {
							return DeviceUtils.getString(R.string.ip_hostname)
					}

					override fun getInitialText(): String {
							return pinPad.settings.host ?: ""
					}

					override fun selectInitialText(): Boolean {
							return true
					}

					override fun onFinish(result: String) {
						// The entered text is stored unchanged, even when it is empty, and the
						// list is then redrawn to show it.
						pinPad.withSettings { host = result }
						buildItems()
					}
				}).show()}))
		list.add(TableCell(CellType.CELL_DIVIDER))
		list.add(TableCell.simpleSubtitleCell(DeviceUtils.getString(R.string.port),
			{ val port = pinPad.settings.port
				if (port.isNotSet()) DeviceUtils.getString(R.string.not_selected)
				else port.toString() },
			{ EditTextDialogShower(
				context,
				context.currentFragment, false,
				object : EditTextDialogDelegate() {
					override fun getTitle(): String {
							return DeviceUtils.getString(R.string.port)
					}

					override fun getInitialText(): String {
							return pinPad.settings.port?.let {
								it.toString()
							} ?: ""
					}

					override fun selectInitialText(): Boolean {
							return true
					}

					override fun numbersOnly(): Boolean {
							return true
					}

					override fun onFinish(result: String) {
						// A non-numeric entry, which makes toInt throw, and an out-of-range number
						// both end in the catch block, where they are logged and shown as an error
						// dialog; the settings stay untouched. For example, 70000 passes toInt but
						// exceeds 65535, so it raises INCORRECT_PORT.
						try {
							val portNum = result.toInt()
							if (portNum < 0 || portNum > 65535) {
								throw PosFailThrowable(PosFail.fromType(PosFailType.INCORRECT_PORT))
							}
							pinPad.withSettings { port = portNum }
							buildItems()
						} catch (e: Exception) {
							AppLogger.logException(e)
							ErrorHandler.createErrorDialog(e)
						}
					}
				}
			).show()}))
		list.add(TableCell(CellType.CELL_DIVIDER))
		// Each toggle writes printEnabled without rebuilding the list; the checked state is read
		// back from the settings.
		list.add(
				TableCell.switchCell(
					DeviceUtils.getString(R.string.print_receipt),
					{ _: CompoundButton, b: Boolean
						-> pinPad.withSettings { printEnabled = b }
					},
					{ pinPad.settings.printEnabled }
				)
			)
		adapter.setCells(list)
	}
}
