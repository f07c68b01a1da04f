/*
 * Success callback for the search run after the category selection is reset in
 * InventoryActFragment.showCatalog. It writes a fixed debug line and never reads the result, so
 * nothing from it reaches the screen.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import rx.functions.Action1

object RefreshSearchResultLogger : Action1<LabeledValue<List<InventoryCatalogItem>>> {
    private fun logRefreshResult(result: LabeledValue<List<InventoryCatalogItem>>?) {
        AppLogger.logDebug("search result returned")
    }

    override fun call(result: LabeledValue<List<InventoryCatalogItem>>?) {
        logRefreshResult(result)
    }
}
