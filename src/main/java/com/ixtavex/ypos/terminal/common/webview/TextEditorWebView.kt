/*
 * A WebView whose measured height is shortened by the action button height, and which can switch
 * between always reporting itself as a text editor and deferring that answer to WebView.
 */
package com.ixtavex.ypos.terminal.common.webview

import android.webkit.WebView
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.getSpecSize
import com.ixtavex.ypos.terminal.ui.base.BaseActivity

class TextEditorWebView(cntx: BaseActivity) : WebView(cntx) {
    private val actionButtonHeight = cntx.resources.getDimensionPixelSize(R.dimen.action_button_height)
    private var isTextEditor = true

    // Leaves room for the action buttons below the web view
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For example, a 1000 px height spec with 120 px action buttons measures 880 px.
        setMeasuredDimension(getSpecSize(widthMeasureSpec), getSpecSize(heightMeasureSpec) - actionButtonHeight)
    }

    fun setTextEditor(value: Boolean) {
        isTextEditor = value
    }

    override fun onCheckIsTextEditor(): Boolean {
        return if (isTextEditor) isTextEditor else super.onCheckIsTextEditor()
    }
}
