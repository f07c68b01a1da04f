/*
 * Checks every item of a cached order for modifiers, both active and deleted, whose version id or
 * name is blank, and refills those fields in place from the cached menu tree. fixOrder walks the
 * order items and adds up the counts returned by fixModifiers. fixModifiers logs each blank field
 * and looks up the item's menu item. It copies values from that menu item's related modifier, or
 * else from a matching child in its modifier groups, then logs and counts any field that is still
 * blank. The total is reported as one logged failure per order, and any throwable in the process
 * is caught and logged rather than propagated.
 */
@file:JvmName("OrderFixer")

package com.ixtavex.ypos.terminal.core.fixers

import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.errors.PosFail
import com.ixtavex.ypos.terminal.core.errors.PosFailThrowable
import com.ixtavex.ypos.terminal.core.models.Modifier
import com.ixtavex.ypos.terminal.core.models.OrderItem
import com.ixtavex.ypos.terminal.core.models.cache.CachedOrderContext

/**
 * Log tag for the restore warnings written by fixModifiers.
 */
private const val TAG = "OrderRepositoryFixer"

/**
 * Returns nothing; its only effects are the mutated modifier objects inside the cached order and
 * the log entries.
 */
fun fixOrder(cntx: CachedOrderContext) {

    try {

        val cachedOrder = cntx.order
        val order = cachedOrder?.order
        val menuTree = cntx.menuCacheTree

        // Without the cached order, its inner order or the menu tree there is nothing to repair
        // against, so the method returns quietly without logging.
        if (cachedOrder == null ||
            menuTree == null ||
            order == null) {
            return
        }

        val orderItems = order.orderItems

        var numFixed = 0

        if (orderItems != null) {

            for (oi in orderItems) {

                // Deleted modifiers are repaired the same way as active ones, and their counts go
                // into the same total.
                numFixed += fixModifiers(oi.modifiers, oi, cntx)
                numFixed += fixModifiers(oi.deletedModifiers, oi, cntx)
            }
        }

        // The total counts problems, not repairs. A modifier missing only its name that can't be
        // restored adds 2: 1 when the blank is found and 1 after the failed restore.
        if (numFixed > 0) {

            val msg = "Found $numFixed issues for order " + order.orderId

            AppLogger.logException(
                PosFailThrowable(
                    PosFail.fromString(
                        msg
                    )
                )
            )
        }

    } catch (th: Throwable) {

        // Catching Throwable here means a null field or a failure inside fixModifiers never
        // reaches the caller; it only ends the pass early.
        AppLogger.logException(th)
    }
}

/**
 * Returns 0 for a null list. Otherwise it adds 1 per blank version id or name found, plus 1 per
 * such field still blank after the lookup, so a single modifier can add up to 4.
 */
fun fixModifiers(
    modifiers: List<Modifier>?,
    oi: OrderItem,
    cntx: CachedOrderContext
): Int {

    var numFixed = 0

    if (modifiers != null) {

        for (mi in modifiers.indices) {

            val m = modifiers[mi]

            // Both blank checks run before any lookup, so a modifier missing both fields adds 2
            // here and is looked up only once.
            var shouldFix = false

            val modifierId = m.modifierId
            val versionId = m.modifierVersionId

            if (versionId.isNullOrBlank()) {

                val msg = "fixModifiers missing modifierVersionId for order " +
                        cntx.order.order.orderId +
                        " and order item " +
                        oi.orderItemId +
                        " and modifierId " +
                        modifierId.toString()

                AppLogger.logException(
                    PosFailThrowable(
                        PosFail.fromString(
                            msg
                        )
                    )
                )

                shouldFix = true
                ++numFixed
            }

            val name = m.name

            if (name.isNullOrBlank()) {

                val msg = "fixModifiers missing name for order " +
                        cntx.order.order.orderId +
                        " and order item " +
                        oi.orderItemId +
                        " and modifierId " +
                        modifierId.toString()

                AppLogger.logException(
                    PosFailThrowable(
                        PosFail.fromString(
                            msg
                        )
                    )
                )

                shouldFix = true
                ++numFixed
            }

            if (shouldFix) {

                // The lookup goes by the order item's menu item id, and the modifier is then
                // searched within that menu item.
                val menuItem = cntx.menuCacheTree.getMenuItemById(
                    oi.menuItemId
                )

                // When the menu item is not in the cache nothing is restored, and the still-blank
                // checks below are skipped. Such a modifier adds only its 1 or 2 detection counts,
                // plus this extra log entry.
                if (menuItem == null) {

                    val msg = "fixModifiers missing name for order " +
                            cntx.order.order.orderId +
                            " and order item " +
                            oi.orderItemId +
                            " and modifierId " +
                            modifierId.toString()

                    AppLogger.logException(
                        PosFailThrowable(
                            PosFail.fromString(
                                msg
                            )
                        )
                    )
                }
                else {

                    // The related modifier is tried first, and the modifier-group scan runs only
                    // when none is found.
                    val relatedModifier = menuItem.findRelatedModifier(
                        modifierId
                    )

                    if (relatedModifier != null) {

                        // Both fields are overwritten, even if only one of them was blank; a blank
                        // related name never replaces the stored one.
                        m.modifierVersionId = relatedModifier.relatedModifierVersionId
                        if (!relatedModifier.name.isNullOrBlank()) {
                            m.name = relatedModifier.name
                        }

                        AppLogger.logWarn(TAG, "fixModifiers restored for modifierId " + modifierId.toString() + " versionId " + m.modifierVersionId + " and name " + m.name)
                    }

                    else {

                        // The fallback scans every group and child without breaking, so if several
                        // children share the modifierId the last one wins. Unlike the related
                        // path, a blank child name does overwrite the stored name here.
                        val menuModifierGroups = menuItem.modifierGroups

                        if (menuModifierGroups != null) {

                            for (mqi in menuModifierGroups.indices) {

                                val mgi = menuModifierGroups[mqi]
                                val children = mgi.children

                                if (children != null) {

                                    for (qi in children.indices) {

                                        val md = children[qi]

                                        if (md != null &&
                                            md.modifierId != null &&
                                            md.modifierId!! == modifierId
                                        ) {

                                            m.modifierVersionId = md.modifierVersionId
                                            m.name = md.name

                                            AppLogger.logWarn(TAG, "fixModifiers restored for modifierId " + modifierId.toString() + " versionId " + m.modifierVersionId + " and name " + m.name)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // A version id that is still blank after either path is logged and counted
                    // once more.
                    if (m.modifierVersionId.isNullOrBlank()) {

                        val msg = "fixModifiers failed to restore modifierVersionId for order " +
                                cntx.order.order.orderId +
                                " and order item " +
                                oi.orderItemId +
                                " and modifierId " +
                                modifierId.toString()

                        AppLogger.logException(
                            PosFailThrowable(
                                PosFail.fromString(
                                    msg
                                )
                            )
                        )

                        ++numFixed
                    }

                    // The same recount applies to a name left blank, for example by a child whose
                    // name was blank.
                    if (m.name.isNullOrBlank()) {

                        val msg = "fixModifiers failed to restore name for order " +
                                cntx.order.order.orderId +
                                " and order item " +
                                oi.orderItemId +
                                " and modifierId " +
                                modifierId.toString()

                        AppLogger.logException(
                            PosFailThrowable(
                                PosFail.fromString(
                                    msg
                                )
                            )
                        )

                        ++numFixed
                    }
                }
            }
        }
    }

    return numFixed
}
