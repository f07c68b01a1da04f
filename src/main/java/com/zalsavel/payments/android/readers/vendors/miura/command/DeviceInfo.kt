/*
 * Holds a reader's serial and software info, either of which may be null.
 */
package com.zalsavel.payments.android.readers.vendors.miura.command

import com.zalsavel.payments.android.readers.core.ReaderSoftwareInfo

data class DeviceInfo(val serial: String?, val software: ReaderSoftwareInfo?)
