package com.ixtavex.ypos.terminal.order.checkout

/** Number of tips variants to show. */
val TIPS_VARIANT_COUNT = 4
