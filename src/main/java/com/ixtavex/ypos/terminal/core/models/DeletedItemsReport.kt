package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime
import java.math.BigDecimal

/**
 * Items deleted from orders (GetDeletedItemsReport), in two sections: items not yet printed to the
 * kitchen and items already printed, each by category.
 */
class DeletedItemsReport {
    @JvmField var notPrintedItemCategories: DeletedItemsSection? = null
    @JvmField var printedItemCategories: DeletedItemsSection? = null
    @JvmField var total: BigDecimal? = null
    @JvmField var storeName: String? = null
    @JvmField var date: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null

    val totalSafe: BigDecimal get() = total ?: BigDecimal.ZERO
}

/** The deleted items of one employee (GetDeletedItemsByEmployeeReport). */
class DeletedItemsByEmployeeReport {
    @JvmField var employees: List<DeletedReportEmployeeInfo>? = null
    @JvmField var storeName: String? = null
    @JvmField var date: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null
}

class DeletedReportEmployeeInfo {
    @JvmField var employee: Employee? = null
    @JvmField var notPrintedItemCategories: DeletedItemsSection? = null
    @JvmField var printedItemCategories: DeletedItemsSection? = null
    @JvmField var total: BigDecimal? = null

    val totalSafe: BigDecimal get() = total ?: BigDecimal.ZERO
}

/** One section of the deleted items: its total and its categories. */
class DeletedItemsSection {
    @JvmField var totalAmount: BigDecimal? = null
    @JvmField var categories: List<DeletedCategory>? = null
}

class DeletedCategory {
    @JvmField var name: String? = null
    @JvmField var totalAmount: BigDecimal? = null
    @JvmField var items: List<DeletedCategoryItem>? = null
}

/** A deleted item, with the modifiers deleted with it as related items. */
class DeletedCategoryItem {
    @JvmField var name: String? = null
    @JvmField var quantity: BigDecimal? = null
    @JvmField var price: BigDecimal? = null
    @JvmField var amount: BigDecimal? = null
    @JvmField var relatedItems: List<DeletedCategoryItem>? = null
}
