/*
 * Wraps a row made of a label and an edit text, and builds such a row inside a LinearLayout.
 * create inflates the row layout, appends it to the parent, labels it with the delegate's title
 * plus an optional suffix, and lets the delegate configure the EditText.
 */
package com.ixtavex.ypos.terminal.common.misc

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.inflate2
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.hardware.escpos.misc.EditTextDialogDelegate

class EditTextRow(private val root: View) {
    val label: TextView = root.findViewById(R.id.textview_label)
    val editText: EditText = root.findViewById(R.id.edit_text)

    companion object EditTextRowFactory {

        fun create(parentView: LinearLayout, delegate: EditTextDialogDelegate, suffix: String? = null): EditTextRow {
            val root = parentView.inflate2(R.layout.filter_li_property_edit_text, parentView, false)

            // The inflated row is appended to parentView here, after inflation.
            parentView.addView(root)

            val result = EditTextRow(root)

            val mainTitle = delegate.title
            val title = if (suffix != null) mainTitle + suffix else mainTitle

            result.label.text = title
            delegate.setupEditText(result.editText)
            // Tapping anywhere on the row focuses the field and opens the keyboard, so the whole
            // row acts as the input target.
            root.setOnClickListener {
                result.editText.requestFocus()
                DeviceUtils.showKeyboard(result.editText)
            }
            return result
        }
    }

}
