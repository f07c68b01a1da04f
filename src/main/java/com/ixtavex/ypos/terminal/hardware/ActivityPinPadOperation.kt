package com.ixtavex.ypos.terminal.hardware

/**
 * Chooses ActivityPinPad's payment or refund branch and is passed to it as a serializable intent
 * extra.
 */
enum class ActivityPinPadOperation {
    PROCESS_PAYMENT, PROCESS_REFUND
}
