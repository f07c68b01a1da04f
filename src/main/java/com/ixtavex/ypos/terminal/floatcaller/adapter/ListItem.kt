/*
 * Wraps one ManagedCall as a single row of the caller list.
 */
package com.ixtavex.ypos.terminal.floatcaller.adapter

import com.ixtavex.ypos.terminal.floatcaller.ManagedCall

class ListItem(val managedCall: ManagedCall)
