/*
 * Base class for the gift card modes. Each subclass supplies its Mode, a validity check and
 * execute, while this class holds the container view and the owning fragment. Construction sets
 * the container's margins. setButton ties a mode button to the subclass's Mode so that a click
 * switches the fragment to that mode. onPause and onResume are empty hooks for subclasses to
 * override.
 */
package com.ixtavex.ypos.terminal.store.giftcard

import android.view.ViewGroup
import com.ixtavex.ypos.terminal.R
import com.ixtavex.ypos.terminal.common.ui.dpToPx
import com.ixtavex.ypos.terminal.common.ui.setBottomMargin
import com.ixtavex.ypos.terminal.common.ui.setRightMargin
import com.ixtavex.ypos.terminal.common.ui.setTopMargin
import com.ixtavex.ypos.terminal.common.util.DeviceUtils
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment.Mode
import com.ixtavex.ypos.terminal.store.fragments.GiftCardOpsFragment.ModeItemViewHolder

abstract class GiftCardOperation(val view: ViewGroup, val fragment: GiftCardOpsFragment) {
    abstract val operationType: Mode
    var button: ModeItemViewHolder? = null
        private set

    /**
     * This runs before any subclass property initializer or init block, so only the view may be
     * used here.
     */
    init {
        // The container gets a right margin on tablets and a bottom margin otherwise
        if (DeviceUtils.isTablet()) {
            view.setRightMargin(dpToPx(300))
        } else {
            view.setBottomMargin(view.resources.getDimensionPixelOffset(R.dimen.action_button_height))
        }
        view.setTopMargin(dpToPx(94))
    }

    open fun onPause() {}

    open fun onResume() {}

    abstract val isValid: Boolean

    abstract fun execute()

    fun setButton(button: ModeItemViewHolder?) {
        this.button = button
        button?.bind(operationType)
        button?.view?.setOnClickListener { fragment.setMode(operationType) }
    }
}
