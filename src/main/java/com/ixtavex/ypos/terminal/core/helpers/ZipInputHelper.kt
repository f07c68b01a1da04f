/*
 * Switches a zip code field to masked password-style text input only when the selected server
 * endpoint's id is 2; otherwise the field is left as it was.
 */
package com.ixtavex.ypos.terminal.core.helpers

import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.ixtavex.ypos.terminal.core.ServerEndpoints

object ZipInputHelper {

    fun applyZipInputType(zipEdit: EditText) {

        if (ServerEndpoints.getSelected().id != 2)
            return

        zipEdit.inputType = EditorInfo.TYPE_CLASS_TEXT or EditorInfo.TYPE_TEXT_VARIATION_PASSWORD
    }

}
