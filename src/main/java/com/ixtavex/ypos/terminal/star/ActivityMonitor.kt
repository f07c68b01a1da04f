/*
 * Broadcasts lifecycle state strings to registered observers through java.util.Observable.
 */
package com.ixtavex.ypos.terminal.star

import java.util.Observable

class ActivityMonitor : Observable() {

    companion object

    fun publishState(state : String){
        setChanged()
        notifyObservers(state)
    }
}
