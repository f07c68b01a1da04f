/*
 * Marker subtype of HardwareDevice that adds no members of its own.
 */
package com.ixtavex.ypos.terminal.hardware

interface PluggableDevice : HardwareDevice
