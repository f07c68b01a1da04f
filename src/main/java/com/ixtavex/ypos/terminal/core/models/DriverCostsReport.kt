package com.ixtavex.ypos.terminal.core.models

import org.joda.time.DateTime
import java.math.BigDecimal

/**
 * The delivery drivers' costs (GetDriverCostsReport): one entry per driver, each with its zones.
 */
class DriverCostsReport {
    @JvmField var driverCosts: List<DriverCosts>? = null
    @JvmField var storeName: String? = null
    @JvmField var date: DateTime? = null
    @JvmField var userName: String? = null
    @JvmField var terminalName: String? = null
}

/** One driver's costs, by delivery zone. */
class DriverCosts {
    @JvmField var driverName: String? = null
    @JvmField var totalAmount: BigDecimal? = null
    @JvmField var zoneDetails: List<ZoneDetails>? = null
}
