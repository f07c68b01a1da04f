package com.ixtavex.ypos.terminal.hardware.econduit

import android.content.DialogInterface
import android.text.TextUtils
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.adapters.CellType
import com.ixtavex.ypos.terminal.common.adapters.TableCell
import com.ixtavex.ypos.terminal.common.adapters.TableCellAdapter
import com.ixtavex.ypos.terminal.common.application.Application
import com.ixtavex.ypos.terminal.common.network.ErrorHandler
import com.ixtavex.ypos.terminal.common.subscriptions.SubscriptionGuard
import com.ixtavex.ypos.terminal.common.ui.inflateChild
import com.ixtavex.ypos.terminal.common.ui.observeOnMain
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.common.util.DialogHelper
import com.ixtavex.ypos.terminal.common.util.ObserversManager
import com.ixtavex.ypos.terminal.common.util.Toaster
import com.ixtavex.ypos.terminal.common.util.UiStateController
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.common.views.PosAlertFrameLayout
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogShower
import com.ixtavex.ypos.terminal.ui.base.BaseActivity
import rx.Single

// Logic and UI for pairing with the E-Conduit API.
class PairTerminalDialog(val pinPad: EConduitPinPad,
                         private val context: BaseActivity) {
    /**
     * Captured once, when the dialog object is built; the list, frame, builder and edit dialogs
     * all attach to this activity, not to `context`.
     */
    private val currentActivity: BaseActivity = Application.getInstance().currentActivity
    private val sessionStore = ObserversManager()
    private val subscriptions = SubscriptionGuard()
    /**
     * `dialog` and `uiStateController` are set in showDialog and `adapter` only in the show
     * listener, so refreshAdapter must not run before the dialog is shown.
     */
    private lateinit var dialog: AlertDialog
    private lateinit var uiStateController: UiStateController
    private lateinit var adapter: TableCellAdapter

    // All the parameters which we send to the API.
    val pairParams: LinkedHashMap<String, String?> = linkedMapOf(
            "BusinessName" to null,
            "ContactName" to null,
            "Address" to null,
            "City" to null,
            "State" to null,
            "ZipCode" to null,
            "Email" to null,
            "Phone" to null,
            "TerminalSerialNumber" to null)

    // Shows a dialog containing fields to collect data to send to the API.
    fun showDialog() {
        // Add list items into the dialog.
        val contextThemeWrapper = ContextThemeWrapper(context, R.style.ScrollbarRecyclerView)
        // Built with the themed wrapper so the list gets the scrollbar style.
        val recyclerView: RecyclerView = RecyclerView(contextThemeWrapper)
        recyclerView.layoutManager = LinearLayoutManager(currentActivity)

        // Wrap everything in a frame layout to add the loading view.
        val frameLayout = PosAlertFrameLayout(currentActivity)
        val loadingView = frameLayout.inflateChild(R.layout.loading_ui_blocking_non_transparent)
        val contentView = frameLayout.inflateChild(R.layout.content_ui_placeholder)

        // Create the dialog.
        val dialogBuilder = DialogHelper.DialogBuilder(currentActivity)
                .setTitleResId(R.string.pair_terminal)
        // Later children draw above earlier ones, so the loading and content views sit over the
        // list.
        frameLayout.addView(recyclerView)
        frameLayout.addView(loadingView)
        frameLayout.addView(contentView)

        // Create the dialog.
        dialog = dialogBuilder
                .setCustomView(frameLayout)
                .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
                .setHeight(WindowManager.LayoutParams.MATCH_PARENT)
                .setPositiveButton(R.string.pair, PairClickListener)
                .setNegativeButton(R.string.close, CloseClickListener)
                .setCancelable(false)
                .setOnDismissListener { clearSubscriptions() }
                .create()

        // Initialize the UI state controller for the dialog.
        uiStateController = UiStateController.Builder()
                .setLoadingView(loadingView)
                .setContentView(contentView)
                .setFadeInAnimation(R.anim.new_fade_in)
                .setFadeOutAnimation(R.anim.new_fade_out)
                .build()
        // The dialog's buttons can only be fetched once it is shown, so the Pair override is done
        // here.
        dialog.setOnShowListener {
            // Reset the UI to an initial state.
            uiStateController.showContent()
            // Don't close the dialog when "Pair" button is clicked.
            val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
            // Replacing the button's own click listener bypasses the dialog's dismiss-after-click,
            // so PairClickListener never runs and the dialog stays open on errors.
            button.setOnClickListener {
                submitPairing()
            }
            // Made on every show; refreshAdapter writes into this adapter.
            adapter = TableCellAdapter()
            recyclerView.adapter = adapter
            refreshAdapter()
        }
        dialog.setOnDismissListener {
            // Remove all observers and subscriptions when the dialog closes.
            sessionStore.unregisterAll()
            clearSubscriptions()
        }
        dialog.show()
    }

    // Cleans up subscriptions made when we click the Pair button.
    private fun clearSubscriptions() {
        // Cancels any pair request still in flight, so its callbacks never touch a dismissed
        // dialog.
        subscriptions.unsubscribe()
    }

    // Sends the user data off to the API.
    private fun submitPairing() {
        // Blocks a second request while one is running; the loading state is cleared only on error
        // or by dismissal.
        if (uiStateController.isLoading()) {
            // Toast if we're already sending a request.
            Toaster.show(context, R.string.loading)
            return
        }
        // Show the loading view.
        uiStateController.showLoading()

        // Combine into an Rx sequence.
        val zipSequence = Single.fromCallable {
            // Raise an error if any parameters are missing.
            val missingParamKeys = pairParams.filter { (k: String, v: String?) -> v.isNullOrBlank() }.keys.toList()
            // Blank values count as missing too, and keys keep map order: with Email and Phone
            // empty the message lists "Email, Phone". The throw becomes the Single's error and
            // reaches the error handler below.
            if (missingParamKeys.isNotEmpty()) {
                val posFail = PosFail.fromMissingArgument(TextUtils.join(", ", missingParamKeys))
                throw PosFailThrowable(posFail)
            }
        }.flatMap {
            // Grab the latest Api Client.
            pinPad.loadApiClient().flatMap { client ->
                // Make the pair terminal request.
                val params = mutableMapOf<String, String?>()
                // Copied so ReferenceID and ResellerName are never added to pairParams, and so
                // never appear as editable rows.
                params.putAll(pairParams)
                params["ReferenceID"] = pinPad.settings.clientRefId // Add the client reference ID.
                params["ResellerName"] = "examplereseller" // Add a fixed reseller name.
                client.pairTerminal(params)
            }
        }

        // Execute the sequence, and update the UI accordingly.
        subscriptions.add(zipSequence.observeOnMain()
                .doOnSuccess { response ->
                    response.throwErrorIfAnyPair()
                    // Save the pairing data into our settings.
                    pinPad.updateSettings {
                        // Runs only if throwErrorIfAnyPair returned normally; a throw there skips
                        // the save and goes to the error handler.
                        applyPairTerminal(response)
                    }
                }
                .subscribe({
                    // Dismiss the dialog since we're done.
                    dialog.dismiss()
                }, { err ->
                    // Log the error, reset the UI and show an error dialog.
                    try {
                        // Kept inside try so a failure while showing the error dialog is only
                        // logged.
                        AppLogger.logException(err)
                        uiStateController.showContent()
                        ErrorHandler.createErrorDialog(err)
                    } catch (e: Exception) {
                        AppLogger.logException(e)
                    }
                }))
    }

    // Refreshes the rows of key-value pairs shown on screen.
    private fun refreshAdapter() {
        // The whole list is rebuilt on every call: one divider plus one row per parameter.
        val cells = ArrayList<TableCell>()

        // Add all items in pairParams to the rows of cells as key-value pairs.
        for (kv in pairParams.entries) {
            cells.add(TableCell(CellType.CELL_DIVIDER))
            // Null or blank values are shown as "-".
            cells.add(TableCell.simpleSubtitleCell(kv.key, { if (kv.value.isNullOrBlank()) "-" else kv.value }, {
                EditTextDialogShower(currentActivity, currentActivity.currentFragment, true, object : EditTextDialogDelegate() {
                    override fun getTitle(): String {
                        return kv.key
                    }

                    override fun getInitialText(): String {
                        // A null value opens the editor with empty text.
                        return kv.value ?: ""
                    }

                    override fun capSentences(): Boolean {
                        return true
                    }

                    override fun onFinish(result: String) {
                        // Any result is stored, even an empty one, which later counts as missing.
                        pairParams[kv.key] = result
                        refreshAdapter()
                        Toaster.hide()
                    }
                }).show()
            }))
        }
        adapter.setCells(cells)
    }

    /**
     * Runs after pairParams is initialised, since initialisers run in declaration order.
     */
    init {
        // If we're in mock/test mode for pairing, pre-fill all the pairTerminal parameters.
        if (pinPad.settings.mockPairTerminalParams) {
            // Only existing keys are overwritten, so changing values while iterating does not
            // alter the map's structure.
            for (kv in pairParams) {
                // Set each parameter to a random string of length 12.
                pairParams[kv.key] = Utilities.randomAlphanumeric(12)
            }
        }
    }
}
