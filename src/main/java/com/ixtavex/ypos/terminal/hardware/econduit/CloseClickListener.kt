package com.ixtavex.ypos.terminal.hardware.econduit

import android.content.DialogInterface

// Listener used to prevent click handlers from doing anything at all.
// Useful for closing dialogs.
internal object CloseClickListener : DialogInterface.OnClickListener {
    /**
     * Does nothing; the dialog's own dismiss after a button click does the closing.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // No operation.
    }

}
