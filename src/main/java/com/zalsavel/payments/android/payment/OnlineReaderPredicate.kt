package com.zalsavel.payments.android.payment

/**
 * Predicate that checks if a [AvailableReader] is online.
 */
internal class OnlineReaderPredicate private constructor() : (AvailableReader) -> Boolean {

    /**
     * Checks if the [AvailableReader] is online.
     * @param reader The available reader to check.
     * @return True if the reader is online, otherwise false.
     */
    fun isReaderOnline(reader: AvailableReader): Boolean = reader.isOnline

    /**
     * invoke lets the singleton be passed wherever an (AvailableReader) -> Boolean is expected,
     * such as a filter.
     */
    override fun invoke(available: AvailableReader): Boolean = isReaderOnline(available)

    /**
     * The constructor is private, so this instance is the only one.
     */
    companion object {

        /**
         * Singleton used to check if an [AvailableReader] is online.
         */
        val instance = OnlineReaderPredicate()
    }
}
