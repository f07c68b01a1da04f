package com.zalsavel.payments.android.readers.core

/**
 * Information about the card reader.
 */
data class CardReaderInfo(
    /**
     * Reader model.
     */
    val model: ReaderModel,

    /**
     * Reader name.
     */
    val name: String,

    /**
     * Reader color.
     */
    val color: ReaderColor,

    /**
     * Reader serial number.
     */
    val serial: String,

    /**
     * Reader capabilities.
     */
    val capabilities: ReaderCapabilities,

    /**
     * Reader software information.
     */
    val software: ReaderSoftwareInfo
)
