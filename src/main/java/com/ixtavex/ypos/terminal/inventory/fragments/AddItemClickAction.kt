/*
 * Dialog-option callback that clears the selection of the owning fragment's presenter. It is wired
 * as the add entry of the tablet action menu, which appears only for acts that are not read-only.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import android.content.DialogInterface
import com.ixtavex.ypos.terminal.common.misc.DialogOptions
import rx.functions.Action1

internal class AddItemClickAction(private val list: MutableList<DialogOptions>, private val fragment: InventoryActFragment) : Action1<DialogInterface?> {
    private fun onAddClicked(di: DialogInterface?) {
        fragment.presenter.clearSelection()
    }

    /**
     * The dialog argument is not used, so a null interface still clears the selection.
     */
    override fun call(o: DialogInterface?) {
        o as DialogInterface?
        run {
            onAddClicked(o)
        }
    }
}
