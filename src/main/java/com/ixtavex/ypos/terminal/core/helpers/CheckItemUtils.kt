/*
 * Collapses check items that match on menu item, weight, seat, course, note and modifiers into one
 * entry with a summed quantity. It also offers two zero-amount tests, one of which treats every
 * amount as non-zero on a special device build.
 */
package com.ixtavex.ypos.terminal.core.helpers

import com.ixtavex.ypos.terminal.common.ui.isNumericallyEqual
import com.ixtavex.ypos.terminal.hardware.models.OrderToPrint.CheckOrderedItem
import java.math.BigDecimal

/**
 * Keeps the first occurrence of each item in input order and adds later matches' qty into it. For
 * example, matching items with qty 2 and 3 become one entry with qty 5, and that first input
 * object itself is changed.
 */
fun mergeDuplicateItems(origins: List<CheckOrderedItem>) : List<CheckOrderedItem> {

    val toOut = ArrayList<CheckOrderedItem>()

    for (oi in origins) {

        var isMerged = false

        for (io in toOut) {
            if (mergeIfSame(io, oi)) {
                isMerged = true
                break
            }
        }

        if (!isMerged) {
            toOut.add(oi)
        }
    }

    return toOut
}

// Adds the quantity of fr to to when both describe the same item.
private fun mergeIfSame(to: CheckOrderedItem, fr: CheckOrderedItem) : Boolean {

    if (to.menuItemId == fr.menuItemId &&
        to.weight == fr.weight &&
        to.seat == fr.seat &&
        to.course == fr.course &&
        to.note == fr.note &&
        to.modifiers == fr.modifiers
        ) {

        to.qty += fr.qty

        return true
    }

    return false
}

/**
 * When BuildFlags.isSpecialDevice() is true this returns true even for zero; isNonZeroAmountStrict
 * never takes that shortcut.
 */
fun isNonZeroAmount(amount: BigDecimal) : Boolean {
    if (BuildFlags.isSpecialDevice())
        return true
    return !(amount isNumericallyEqual BigDecimal.ZERO)
}

fun isNonZeroAmountStrict(amount: BigDecimal) : Boolean {
    return !(amount isNumericallyEqual BigDecimal.ZERO)
}
