/*
 * Extension helpers that give display names: a localized act type name, and an entity title looked
 * up by id.
 */
@file:JvmName("InventoryActKt")

package com.ixtavex.ypos.terminal.core.models

import com.ixtavex.ypos.terminal.common.util.DeviceUtils

fun InventoryActType?.getLocName(): String {
    return if (this == null) "Unknown"
    else DeviceUtils.getString(locNameResId)
}

fun String?.getActEntityName(actEntities: List<InventoryEntity>?): String? {
    if (this == null) return null
    // A null receiver gives null; an id with no match, or a null or empty title, gives "Unknown".
    val entityName = actEntities?.firstOrNull { it.id == this }?.title
    return if (entityName.isNullOrEmpty()) "Unknown" else entityName
}
