/*
 * A dialog click listener that ignores every click, for buttons needing no action.
 */
package com.ixtavex.ypos.terminal.belvino

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    @Override
    override fun onClick(dialog: DialogInterface, which: Int) {
        // NO-OP
    }
}
