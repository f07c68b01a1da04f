/*
 * Dialog click listener that does nothing; the settings dialog's close button uses it.
 */
package com.ixtavex.ypos.terminal.star

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
