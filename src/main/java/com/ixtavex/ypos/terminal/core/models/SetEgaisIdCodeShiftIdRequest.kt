/*
 * Request body carrying one non-null, mutable code id string.
 */
package com.ixtavex.ypos.terminal.core.models

class SetEgaisIdCodeShiftIdRequest(@JvmField var codeId: String)
