package com.taldetra.terminal.hardware.pax

import com.google.gson.annotations.SerializedName

/**
 * How PAXPinPad reaches the terminal: the device's own USB or AIDL service, or TCP to ip:port.
 * alias is the label the settings screen shows.
 */
enum class PaxConnectionType(val alias: String) {
    @SerializedName("USB_OR_AIDL") USB_OR_AIDL("USB / AIDL"),
    @SerializedName("TCP") TCP("TCP")
}
