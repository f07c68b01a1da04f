/*
 * Holds the log tag shared by the socket client's debug messages.
 */
package com.ixtavex.ypos.terminal.hardware.greenlight

object XmlSocketApiTag {
    val tag = "GreenlightXmlSocketApi"
}
