/*
 * Success callback for the search run after the selected category ids are rebuilt in
 * InventoryActFragment.showCatalog. It logs a fixed debug message and never inspects the result it
 * receives.
 */
package com.ixtavex.ypos.terminal.inventory.fragments

import com.ixtavex.ypos.terminal.common.misc.LabeledValue
import com.ixtavex.ypos.terminal.common.util.AppLogger
import com.ixtavex.ypos.terminal.core.models.InventoryCatalogItem
import rx.functions.Action1

object SearchResultLogger : Action1<LabeledValue<List<InventoryCatalogItem>>> {
    private fun logSearchResult(result: LabeledValue<List<InventoryCatalogItem>>?): Unit {
        AppLogger.logDebug("search result returned")
    }

    override fun call(result: LabeledValue<List<InventoryCatalogItem>>?) {
        logSearchResult(result)
    }
}
