/*
 * Maps each call state to a drawable resource, so code holding any subtype gets its icon id
 * through one abstract call.
 */
package com.ixtavex.ypos.terminal.floatcaller

import com.ixtavex.ypos.terminal.R

/**
 * Sealed class representing different call status icons
 */
sealed class CallStatusIcon {
    abstract fun getIconResId(): Int
    
    /**
     * NonManaged is one shared instance; the other subtypes are plain classes, so each
     * construction is a distinct object and equality falls back to identity.
     */
    object NonManaged : CallStatusIcon() {
        override fun getIconResId() = R.drawable.ic_call_status_non_managed_24
    }
    
    class NewInbound : CallStatusIcon() {
        override fun getIconResId() = R.drawable.ic_call_status_new_inbound_24
    }
    
    class Active : CallStatusIcon() {
        override fun getIconResId() = R.drawable.ic_call_status_active_24
    }
    
    class OnHold : CallStatusIcon() {
        override fun getIconResId() = R.drawable.ic_call_status_onhold_24
    }
    
    class Finished : CallStatusIcon() {
        override fun getIconResId() = R.drawable.ic_call_status_finished_24
    }
}
