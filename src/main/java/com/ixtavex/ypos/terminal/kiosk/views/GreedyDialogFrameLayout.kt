/*
 * A FrameLayout that remeasures itself using only the size part of each incoming spec, passed
 * through exactly(), so it takes the whole size its parent offers. It also calls an optional
 * callback when detached from its window.
 */
package com.ixtavex.ypos.terminal.kiosk.views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.ixtavex.ypos.terminal.common.ui.exactly
import com.ixtavex.ypos.terminal.common.ui.getSpecSize

class GreedyDialogFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var detachFromWindowListener: (() -> Unit)? = null

    override fun onDetachedFromWindow() {
        // Invoked before super, while the view is still attached.
        detachFromWindowListener?.invoke()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = widthMeasureSpec.getSpecSize()
        val height = heightMeasureSpec.getSpecSize()
        super.onMeasure(width.exactly(), height.exactly())
    }
}
