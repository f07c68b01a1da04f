/*
 * Hardware device contract whose showText takes a string and reports completion through a Single.
 */
package com.ixtavex.ypos.terminal.hardware

import rx.Single

interface TextDisplayDevice : HardwareDevice {

    fun showText(text: String): Single<Any>

}
