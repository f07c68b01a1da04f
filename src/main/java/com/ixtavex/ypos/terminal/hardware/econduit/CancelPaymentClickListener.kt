package com.ixtavex.ypos.terminal.hardware.econduit

import android.content.DialogInterface

// Listener used to prevent the dismiss of the "E-Conduit Status" dialog when you click "Cancel Payment".
// We are overriding this at a later time, and this click handler assists with that.
internal object CancelPaymentClickListener : DialogInterface.OnClickListener {
    /**
     * Empty on purpose: ECStatusFragment replaces the negative button's listener in its show
     * listener, so this never runs.
     */
    override fun onClick(dialog: DialogInterface, which: Int) {

    }

}
