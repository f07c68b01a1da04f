/*
 * Dialog-option callback for the clear entry of the tablet action menu. It first opens a
 * confirmation dialog titled with the clear string. Only if the user confirms does it call commit
 * on the owning fragment's presenter. The menu entry exists only while the act is not open.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.content.DialogInterface
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import com.ixtavex.ypos.terminal.common.util.AlertDialogHelper
import rx.functions.Action0
import rx.functions.Action1

internal class ClearClickAction(private val list: MutableList<DialogOptions>, private val fragment: InventoryActFragment) : Action1<DialogInterface?> {
    private fun onClearClicked(di: DialogInterface?) {
        AlertDialogHelper
                .showConfirmDialogById(fragment.context, R.string.clear, Action0 { fragment.presenter.commit() }, null)
    }

    /**
     * The dialog that triggered the click is passed along, but only the fragment's context is used
     * to build the confirmation.
     */
    override fun call(o: DialogInterface?) {
        onClearClicked(o as DialogInterface?)
    }

}
