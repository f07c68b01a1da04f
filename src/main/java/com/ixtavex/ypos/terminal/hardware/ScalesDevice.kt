/*
 * Hardware device contract adding asynchronous start and stop, each returning a Single.
 */
package com.ixtavex.ypos.terminal.hardware

import rx.Single

interface ScalesDevice : HardwareDevice {

    fun start(): Single<Any>

    fun stop(): Single<Any>

}
