package com.ixtavex.ypos.terminal.core.models

/**
 * The act to apply (ApplyAct): its id and type.
 */
class ApplyActInfo(@JvmField var actId: String?, @JvmField var actType: InventoryActType?)
