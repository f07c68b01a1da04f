@file:JvmName("PosFailHelperKtKt")

package com.ixtavex.ypos.terminal.core.errors

import android.content.Context
import com.google.gson.Gson
import com.ixtavex.ypos.terminal.core.models.Order
import com.ixtavex.ypos.terminal.core.models.OrderItem
import com.ixtavex.ypos.terminal.core.models.OrderItemErrorInfo
import rx.Single
import rx.functions.Func1

/**
 * The text of a FEATURE_OVERRIDE failure: the server's own message when it sent one, otherwise
 * null, and PosFail falls back to its generic text.
 */
fun getFeatureOverrideErrorText(fail: PosFail, context: Context): String? =
    fail.message?.takeIf { it.isNotBlank() }

/**
 * For onErrorResumeNext after an item change: an INVENTORY_CHECK_FAILED failure without item
 * details gets the item's name, id and quantity as its wcfContext, so PosFail's text names the
 * item. The error goes on unchanged otherwise.
 */
fun handleInventoryCheckError(orderItem: OrderItem, order: Order): Func1<Throwable, Single<OrderItem>> =
    Func1 { error ->
        val fail = PosFail.fromThrowable(error)
        if (fail.type == PosFailType.INVENTORY_CHECK_FAILED && fail.wcfContext.isNullOrEmpty()) {
            val info = OrderItemErrorInfo()
            info.name = orderItem.name
            info.quantity = orderItem.quantity
            fail.wcfContext = Gson().toJson(info)
        }
        Single.error(if (error is PosFailThrowable) error else PosFailThrowable(fail))
    }
