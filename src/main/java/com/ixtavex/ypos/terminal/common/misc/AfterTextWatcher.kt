/*
 * Adapts TextWatcher to a single callback: after each edit, the Editable's full text is passed to
 * afterText as a String, and the other two hooks do nothing.
 */
package com.ixtavex.ypos.terminal.common.misc

import android.text.Editable
import android.text.TextWatcher

class AfterTextWatcher(private val afterText: (String) -> Unit) : TextWatcher {

    override fun afterTextChanged(editable: Editable?) {
        afterText(editable!!.toString())
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }
}
