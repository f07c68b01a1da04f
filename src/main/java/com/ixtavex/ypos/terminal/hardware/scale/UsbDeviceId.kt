/*
 * Pairs the USB vendor and product ids used to create the scale driver.
 */
package com.ixtavex.ypos.terminal.hardware.scale

class UsbDeviceId(val vendorId: Int, val productId: Int)
