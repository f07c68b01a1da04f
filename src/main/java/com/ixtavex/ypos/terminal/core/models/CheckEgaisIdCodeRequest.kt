package com.ixtavex.ypos.terminal.core.models

/**
 * The body of CheckEgaisIdCode: the scanned EGAIS id code (the sibling of
 * SetEgaisIdCodeShiftIdRequest).
 */
class CheckEgaisIdCodeRequest(@JvmField var code: String)
