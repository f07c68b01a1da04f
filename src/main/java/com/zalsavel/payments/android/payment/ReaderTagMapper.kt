package com.zalsavel.payments.android.payment

/**
 * Maps the [AvailableReader] to its tag.
 */
internal class ReaderTagMapper private constructor() : (AvailableReader) -> String {

    /**
     * Map the [AvailableReader] to its tag.
     * @param reader The available reader.
     * @return The tag of the reader.
     */
    fun readTag(reader: AvailableReader): String = reader.tag

    /**
     * invoke lets the singleton be passed wherever an (AvailableReader) -> String is expected,
     * such as a map call.
     */
    override fun invoke(available: AvailableReader): String = readTag(available)

    /**
     * The constructor is private, so this instance is the only one.
     */
    companion object {

        /**
         * Singleton used to map the [AvailableReader] to its tag.
         */
        val instance = ReaderTagMapper()
    }
}
