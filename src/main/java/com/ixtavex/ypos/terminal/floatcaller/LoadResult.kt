/*
 * Models a customer load's four outcomes; only Success carries a customer and only Failure carries
 * its error.
 */
package com.ixtavex.ypos.terminal.floatcaller

import com.ixtavex.ypos.terminal.core.models.Customer

/**
 * Result states of loading a customer
 */
sealed class LoadResult {
    class Loading() : LoadResult()

    class Success(val customer: Customer) : LoadResult()

    class Empty() : LoadResult()

    class Failure(val throwable: Throwable) : LoadResult()
}
