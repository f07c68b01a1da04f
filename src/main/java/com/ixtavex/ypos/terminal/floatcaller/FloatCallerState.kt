package com.ixtavex.ypos.terminal.floatcaller

/**
 * IdleState replaces an empty HaveCalls; removeCall never stores an empty list.
 */
sealed class FloatCallerState {
    // no calls are tracked
    object IdleState: FloatCallerState() {}

    // at least one call is tracked
    class HaveCalls(val calls:List<ManagedCall>): FloatCallerState() {}
}
