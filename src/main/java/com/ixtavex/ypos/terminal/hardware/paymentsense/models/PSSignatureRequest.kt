/*
 * Request body telling whether the signature was accepted or not.
 */
package com.ixtavex.ypos.terminal.hardware.paymentsense.models

class PSSignatureRequest(@JvmField var accepted: Boolean)
