/*
 * Helpers for building the menu tree: one checks whether a list of extra charges carries any real
 * fee, the other whether a category belongs among the available ones.
 */
package com.ixtavex.ypos.terminal.core.models.menu.wcf

import com.ixtavex.ypos.terminal.common.ui.isNumericallyEqual
import com.ixtavex.ypos.terminal.common.util.Utilities
import com.ixtavex.ypos.terminal.core.models.MenuCategory
import java.math.BigDecimal

/**
 * A null or empty list gives false; otherwise true as soon as any charge has a non-null, nonzero
 * absolute, minimum or percent value.
 */
internal fun List<ExtraCharge>?.hasActualFees() = this?.any { !isNullOrZero(it.absoluteExtraCharge) || !isNullOrZero(it.minimumExtraCharge) || !isNullOrZero(it.percentExtraCharge) } ?: false

@Suppress("IMPLICIT_BOXING_IN_IDENTITY_EQUALS")
private fun isNullOrZero(number: BigDecimal?) = number === null || (number isNumericallyEqual BigDecimal.ZERO)

/**
 * A category with menu items is always kept; an empty one is kept only when the tactical group is
 * on and some category names it as parent, so an empty parent with one child is kept with the flag
 * on and dropped with it off.
 */
internal fun MenuCategory.shouldAddToAvailableCategories(menuCategories: List<MenuCategory>, isTacticalGroupOn: Boolean) =
        when {
            !Utilities.isEmptyCollection(menuItems) -> true
            !isTacticalGroupOn || menuCategories.none { this.id == it.parentId } -> false
            else -> true
        }
