/*
 * Builds and shows an editable information form for an inventory act from the presenter's act info
 * and creation info. show() stacks one LabelValueRow per field into a vertical layout through
 * FormRows.bind, which picks the rows by act type and gives each a click action. The actions open
 * date, time, list or text dialogs and write the chosen value straight into the shared
 * InventoryActInfo object and into the row's value text. That same info object goes to
 * presenter.updateAct when OK is pressed, unless the presenter reports read-only, and read-only
 * state is asked of the presenter each time it is needed.
 */
package com.ixtavex.ypos.terminal.inventory

import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.DatePicker
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import android.widget.TimePicker

import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.DatePickerDialogs
import com.ixtavex.ypos.terminal.common.misc.DateSetCallback
import com.ixtavex.ypos.terminal.common.misc.LabelValueRow
import com.ixtavex.ypos.terminal.common.misc.TitledOption
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.Clock
import com.ixtavex.ypos.terminal.common.util.Formatter
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.core.models.InventoryActCreationInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActInfo
import com.ixtavex.ypos.terminal.core.models.InventoryActType
import com.ixtavex.ypos.terminal.core.models.InventoryEntity
import com.ixtavex.ypos.terminal.core.models.getActEntityName
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseFragment

import org.joda.time.DateTimeZone

import rx.functions.Action1

/**
 * The act's info form (created date, supplier, location, new location, write-off reason,
 * waybill number, as the act's type has them); OK hands the edited info to the presenter.
 */
class InventoryActDialog(val hostFragment: BaseFragment, private val presenter: InventoryDataSource) {

    /**
     * Read through hostFragment on each access, so requireContext throws if the fragment is no
     * longer attached when a dialog or toast needs it.
     */
    val context: Context get() = hostFragment.requireContext()

    /**
     * Delegates to the presenter on every read, so row actions and the OK button see the read-only
     * state as it is at click time, not as it was when the form was built.
     */
    val isReadOnly: Boolean get() = presenter.isReadOnly

    fun show() {
        // No dialog appears while either the act info or the creation info is null; the method
        // simply returns.
        val info = presenter.actInfo ?: return
        val creation = presenter.actCreationInfo ?: return
        val root = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        // bind fills root with rows and wires their actions; the actions edit info in place, so by
        // the time OK runs, info already holds every change made in the form.
        FormRows(this).bind(root, presenter.actType, creation, info)
        // OK passes the edited info to updateAct only when the act is not read-only; the
        // AlertDialog closes itself after either button.
        AlertDialog.Builder(context)
                .setTitle(R.string.information)
                .setView(root)
                .setPositiveButton(android.R.string.ok) { _, _ -> if (!isReadOnly) presenter.updateAct(info) }
                .setNegativeButton(android.R.string.cancel, DismissClickListener)
                .show()
    }

    /**
     * Does nothing on click; the negative button still closes the dialog because AlertDialog
     * dismisses itself when any of its buttons is pressed.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    /**
     * Keeps the rows whose value text the picker callbacks later update; the nested actions reach
     * the context, host fragment and read-only flag through fragment, which holds the owning
     * InventoryActDialog.
     */
    internal class FormRows(private val fragment: InventoryActDialog) {

        /**
         * Assigned in bind before any click can happen; lateinit rows must not be read before bind
         * has run.
         */
        private lateinit var createdRow: LabelValueRow
        /**
         * Nullable because the supplier row exists only for Receiving acts; only that row's own
         * picker dereferences it, so it is set whenever that code runs.
         */
        private var vendorRow: LabelValueRow? = null
        private lateinit var locationRow: LabelValueRow
        private lateinit var newLocationRow: LabelValueRow
        /**
         * Created only for WriteOff acts, in the same way vendorRow is only for Receiving.
         */
        private var writeOffRow: LabelValueRow? = null

        private fun addRow(root: LinearLayout, labelRes: Int, text: String?, onClick: (LabelValueRow) -> Unit): LabelValueRow {
            // Inflates with attachToRoot false so the root's layout params are applied, then adds
            // the view explicitly below; a null text shows as an empty value.
            val row = LabelValueRow(LayoutInflater.from(fragment.context).inflate(R.layout.inventory_act_info_row, root, false), onClick)
            row.label.setText(labelRes)
            row.value.text = text ?: ""
            root.addView(row.root)
            return row
        }

        /** Adds the rows the act's type uses; a read-only act's rows only tell it cannot change. */
        fun bind(root: LinearLayout, type: InventoryActType?, creation: InventoryActCreationInfo, info: InventoryActInfo) {
            // Read once here to choose the created row's action; the other rows check read-only
            // inside their actions at click time instead.
            val readOnly = fragment.isReadOnly
            // The same provider renders the initial text and is handed to the date handler to
            // refresh the row after each change.
            val created = CreatedTextProvider(info)
            createdRow = addRow(root, R.string.created, created(), if (readOnly) CannotModifyToast(this) else CreatedDateClickHandler(this, info, created))
            // Supplier and invoice rows are added only for Receiving; the invoice action opens a
            // text dialog and, on dismiss, refreshes the row from wayBillNumber, falling back to
            // an empty string.
            if (type == InventoryActType.Receiving) {
                vendorRow = addRow(root, R.string.supplier, info.inventoryVendorId.getActEntityName(creation.inventoryVendors), VendorPickerAction(this, creation, info))
                addRow(root, R.string.invoice, info.wayBillNumber) { row ->
                    EditTextDialogShower(fragment.context, fragment.hostFragment, true, InvoiceNumberDialogDelegate(this, info)).show()
                            .setOnDismissListener { row.value.text = info.wayBillNumber ?: "" }
                }
            }
            // Location is shown for every act type, including a null type.
            locationRow = addRow(root, R.string.location, info.inventoryLocationId.getActEntityName(creation.inventoryLocations), LocationPickerAction(this, creation, info))
            newLocationRow = addRow(root, R.string.inventory_new_location, info.inventoryNewLocationId.getActEntityName(creation.inventoryLocations), NewLocationPickerAction(this, creation, info))
            // Hidden rather than left out, so newLocationRow is assigned for every type, as its
            // lateinit declaration requires.
            newLocationRow.root.visibility = if (type == InventoryActType.Transfer) View.VISIBLE else View.GONE
            if (type == InventoryActType.WriteOff) {
                writeOffRow = addRow(root, R.string.write_off_reason, info.inventoryWriteOffReasonId.getActEntityName(creation.writeOffReasons), WriteOffReasonPickerAction(this, creation, info))
            }
        }

        /**
         * Formats info.created each time it is invoked, so the text follows later edits; a null
         * date, or a null result from Formatter, yields an empty string.
         */
        internal class CreatedTextProvider(
                private val info: InventoryActInfo
        ) : () -> String {

            override fun invoke(): String {
                return formatCreated()
            }

            private fun formatCreated(): String {
                return info.created?.let {
                    Formatter.formatDateTime(it, true, false, false) ?: ""
                } ?: ""
            }
        }

        /**
         * Opens a date picker and, once a date is chosen, a time picker; each step writes
         * info.created and refreshes createdRow, so cancelling the time picker keeps the new date
         * with the old time.
         */
        internal class CreatedDateClickHandler(
                private val rows: FormRows,
                private val info: InventoryActInfo,
                private val formatCreated: () -> String
        ) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                showDatePicker(row)
            }

            private fun showDatePicker(row: LabelValueRow) {

                with(rows.fragment.context) {

                    val onDateSet = object : DateSetCallback {
                        override fun call(viewOwner: DatePicker, year: Int, monthOfYear: Int, dayOfMonth: Int, autoRotate: Boolean) {
                            // DatePicker months are zero-based, Joda months start at 1
                            info.created =
                                    (info.created ?: Clock.now())
                                            .withDate(year, monthOfYear + 1, dayOfMonth)
                            rows.createdRow.value.text = formatCreated()

                            // Converted to the device's default zone so the time picker opens at
                            // the local hour and minute; the !! holds because created was assigned
                            // just above.
                            val time = info.created!!.withZone(DateTimeZone.getDefault())
                            val handler = object : TimePickerDialog.OnTimeSetListener {
                                override fun onTimeSet(viewOwner: TimePicker?, hourOfDay: Int, minuteOfHour: Int) {
                                    // Seconds and milliseconds are zeroed: picking 14:05 stores
                                    // 14:05:00.000 on the chosen date, in the default zone taken
                                    // from time.
                                    info.created = time.withTime(hourOfDay, minuteOfHour, 0, 0)
                                    rows.createdRow.value.text = formatCreated()
                                }
                            }

                            // The last argument true asks TimePickerDialog for a 24-hour view.
                            with(android.app.TimePickerDialog(
                                    rows.fragment.context,
                                    handler,
                                    time.hourOfDay,
                                    time.minuteOfHour,
                                    true)) {
                                setTitle(R.string.created)
                                show()
                            }
                        }
                    }

                    // Starts from the stored created date, or from now when none is set.
                    DatePickerDialogs.showDatePicker(
                            true,
                            this@with,
                            info.created?:Clock.now(),
                            R.string.created,
                            onDateSet)
                }
            }
        }

        /**
         * Checks read-only at click time and shows a toast instead of the list; otherwise offers
         * every vendor and, on choice, stores the id in info and shows the title in the row.
         */
        internal class VendorPickerAction(
                private val rows: FormRows,
                private val creation: InventoryActCreationInfo,
                private val info: InventoryActInfo
        ) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                showVendorPicker(row)
            }

            private fun showVendorPicker(row: LabelValueRow) {
                if (rows.fragment.isReadOnly) {
                    Toaster.show(rows.fragment.context, R.string.cannot_modify)
                    return
                }
                AlertDialogHelper.showSearchableListDialog(
                        creation.inventoryVendors.map {
                            // The third argument is true only for the entry whose id matches the
                            // stored vendor id, so with no match no entry is flagged.
                            TitledOption(it.title, it, it.id == info.inventoryVendorId)
                        },
                        rows.fragment.hostFragment,
                        rows.fragment.hostFragment.getString(R.string.supplier),
                        null,
                        Action1<InventoryEntity> { item ->
                            info.inventoryVendorId = item.id
                            // The !! holds because this picker is wired only to the row whose
                            // creation sets vendorRow.
                            rows.vendorRow!!.value.text = item.title
                        },
                        false,
                        null,
                        null)
            }
        }

        /**
         * Same flow as the vendor picker, over inventoryLocations, reading and writing
         * inventoryLocationId.
         */
        internal class LocationPickerAction(
                private val rows: FormRows,
                private val creation: InventoryActCreationInfo,
                private val info: InventoryActInfo
        ) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                showLocationPicker(row)
            }

            private fun showLocationPicker(row: LabelValueRow) {
                if (rows.fragment.isReadOnly) {
                    Toaster.show(rows.fragment.context, R.string.cannot_modify)
                    return
                }
                AlertDialogHelper.showSearchableListDialog(
                        creation.inventoryLocations.map {
                            TitledOption(it.title, it, it.id == info.inventoryLocationId)
                        },
                        rows.fragment.hostFragment,
                        rows.fragment.hostFragment.getString(R.string.location),
                        null,
                        Action1<InventoryEntity> { item ->
                            info.inventoryLocationId = item.id
                            rows.locationRow.value.text = item.title
                        },
                        false,
                        null,
                        null)
            }
        }

        /**
         * Same flow over writeOffReasons, writing inventoryWriteOffReasonId; writeOffRow is set
         * whenever this runs, since only the WriteOff row uses this action.
         */
        internal class WriteOffReasonPickerAction(
                private val rows: FormRows,
                private val creation: InventoryActCreationInfo,
                private val info: InventoryActInfo
        ) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                showWriteOffReasonPicker(row)
            }

            private fun showWriteOffReasonPicker(row: LabelValueRow) {
                if (rows.fragment.isReadOnly) {
                    Toaster.show(rows.fragment.context, R.string.cannot_modify)
                    return
                }
                AlertDialogHelper.showSearchableListDialog(
                        creation.writeOffReasons.map {
                            TitledOption(it.title, it, it.id == info.inventoryWriteOffReasonId)
                        },
                        rows.fragment.hostFragment,
                        rows.fragment.hostFragment.getString(R.string.write_off_reason),
                        null,
                        Action1<InventoryEntity> { item ->
                            info.inventoryWriteOffReasonId = item.id
                            rows.writeOffRow!!.value.text = item.title
                        },
                        false,
                        null,
                        null)
            }
        }

        /**
         * Uses the same location list as LocationPickerAction but reads and writes
         * inventoryNewLocationId, so the two locations are chosen independently.
         */
        internal class NewLocationPickerAction(
                private val rows: FormRows,
                private val creation: InventoryActCreationInfo,
                private val info: InventoryActInfo
        ) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                showNewLocationPicker(row)
            }

            private fun showNewLocationPicker(row: LabelValueRow) {
                if (rows.fragment.isReadOnly) {
                    Toaster.show(rows.fragment.context, R.string.cannot_modify)
                    return
                }
                AlertDialogHelper.showSearchableListDialog(
                        creation.inventoryLocations.map {
                            TitledOption(it.title, it, it.id == info.inventoryNewLocationId)
                        },
                        rows.fragment.hostFragment,
                        rows.fragment.hostFragment.getString(R.string.inventory_new_location),
                        null,
                        Action1<InventoryEntity> { item ->
                            info.inventoryNewLocationId = item.id
                            rows.newLocationRow.value.text = item.title
                        },
                        false,
                        null,
                        null)
            }
        }

        /**
         * Drives the invoice text dialog: the initial text and every change go through
         * info.wayBillNumber, while the row text is refreshed only on dismiss by the listener set
         * in bind.
         */
        internal class InvoiceNumberDialogDelegate(
                private val rows: FormRows,
                private val info: InventoryActInfo
        ) : EditTextDialogDelegate() {

            override fun getInitialText(): String {
                return info.wayBillNumber ?: ""
            }

            override fun getTitle(): String {
                return rows.fragment.context.getString(R.string.invoice)
            }

            override fun isDisabled(): Boolean {
                // A function, so the read-only state is re-read on each call rather than fixed
                // at construction.
                return rows.fragment.isReadOnly
            }

            override fun removeBackgroundIfDisabled(): Boolean {
                return true
            }

            /**
             * Stores each edited text at once, so info holds the latest value even before the
             * dialog closes.
             */
            override fun onAfterTextChanged(result: String) {
                info.wayBillNumber = result
            }
        }

        /**
         * Used in place of the date handler on read-only acts: any click only shows the
         * cannot-modify toast.
         */
        internal class CannotModifyToast(
                private val rows: FormRows
        ) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                onCannotModify(row)
            }

            private fun onCannotModify(row: LabelValueRow) {
                Toaster.show(rows.fragment.context, R.string.cannot_modify)
            }
        }

        /**
         * Logs the throwable through AppLogger first, then hands it to
         * ErrorHandler.createErrorDialog.
         */
        internal object ErrorReporter : Action1<Throwable> {

            override fun call(error: Throwable) {
                reportError(error)
            }

            private fun reportError(error: Throwable) {
                AppLogger.logException(error)
                ErrorHandler.createErrorDialog(error)
            }
        }

        /**
         * Behaves like CannotModifyToast: a click only shows the cannot-modify toast, whatever the
         * row.
         */
        internal class CannotModifyNotifier(private val rows: FormRows) : (LabelValueRow) -> Unit {

            override fun invoke(row: LabelValueRow) {
                onCannotModify(row)
            }

            private fun onCannotModify(row: LabelValueRow) {
                Toaster.show(rows.fragment.context, R.string.cannot_modify)
            }
        }
    }
}
