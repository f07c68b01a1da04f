package com.ixtavex.ypos.terminal.core.models

/**
 * The act to apply (ApplyAct): its id and type.
 */
class ApplyActInfo(var actId: String?, var actType: InventoryActType?)
