/*
 * Holds the label and value text views of one row view; when onClick is given, taps on the row
 * call it with this row.
 */
package com.ixtavex.ypos.terminal.common.misc

import android.view.View
import android.widget.TextView
import com.ixtavex.ypos.terminal.R

class LabelValueRow(val root: View, onClick: ((LabelValueRow) -> Unit)?) {
    val label: TextView = root.findViewById(R.id.textview_label)
    val value: TextView = root.findViewById(R.id.textview_value)

    init {
        if (onClick != null) {
            root.setOnClickListener {
                onClick(this)
            }
        }
    }
}
