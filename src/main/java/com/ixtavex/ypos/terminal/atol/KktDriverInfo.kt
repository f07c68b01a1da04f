package com.ixtavex.ypos.terminal.atol

import com.ixtavex.ypos.terminal.common.util.AppSettings

/**
 * Where the Atol test KKT driver app comes from. The download address is the ATOL_TEST_DRIVER_URL
 * setting.
 */
object KktDriverInfo {
    @JvmStatic
    fun getPackageName() = "com.atol.drivers.fptr"

    @JvmStatic
    fun getDownloadTitle() = "Atol KKT test driver"

    @JvmStatic
    fun getDownloadUrl(): String = AppSettings.getStringSetting("ATOL_TEST_DRIVER_URL", "http://127.0.0.1:8480/atol-test-driver.apk")
}
