package com.ixtavex.ypos.terminal.hardware.econduit

import android.content.DialogInterface

// Listener used to prevent the dismiss of the "Pair Terminal" dialog when you click "Pair".
// We are overriding this at a later time, and this click handler assists with that.
internal object PairClickListener : DialogInterface.OnClickListener {
    /**
     * Empty on purpose: PairTerminalDialog replaces the Pair button's listener once the dialog
     * shows.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {

    }

}
