/*
 * Wraps one act position so the adapter can bind it to a row.
 */
package com.ixtavex.ypos.terminal.inventory.adapter

import com.ixtavex.ypos.terminal.core.models.InventoryActPositionInfo

class InventoryListItem(val position: InventoryActPositionInfo)
