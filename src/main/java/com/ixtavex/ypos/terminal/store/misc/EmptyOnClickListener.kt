package com.ixtavex.ypos.terminal.store.misc

import android.content.DialogInterface

// Placeholder; the positive button gets its own click listener once the dialog is shown.
object EmptyOnClickListener: DialogInterface.OnClickListener {
    /**
     * Never reached once show() replaces the button's click listener.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
