/*
 * Returns true when the query equals the whole UPC or one of its space-separated codes; for
 * example, "111 222" matches "222".
 */
@file:JvmName("MenuItemExtensionsKt")

package com.ixtavex.ypos.terminal.core.models

fun MenuItem.isUpcMatch(query: String): Boolean {
    if (upc == query) {
        return true
    } else if (upc != null) {
        val upcs = upc!!.split(" ")
        return upcs.contains(query)
    }
    return false
}
