/*
 * Pairs an Elo API adapter with the inventory it was obtained for.
 */
package com.taldetra.terminal.hardware.elo

import com.brivetor.device.inventory.Inventory
import com.jalmetro.miami.testapp.apiadapter.ApiAdapter

 class EloConnection(val api: ApiAdapter, val inventory: Inventory)
